package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.NightWindows
import com.taldarix.nightfront.catalog.SimbadResolver
import com.taldarix.nightfront.forecast.ForecastSourceResolver
import com.taldarix.nightfront.model.CameraControls
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.MoonAvoidanceProfile
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TargetCategory
import com.taldarix.nightfront.model.resolveZoneId
import java.io.File
import java.time.LocalDate
import kotlinx.serialization.json.Json
import org.apache.logging.log4j.LogManager

private val logger = LogManager.getLogger("NightFront")

private val configJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Loads the session config in [inputFile] and builds the [ImagingSession] the optimizer solves:
 * the config's site, criteria and horizon ([buildSession]), the night from [date], the forecast of
 * the config's provider, and the config's open targets (enabled, active, not completed) with what
 * is left of each filter's demand (an exposure template's filters for a target on one) under its
 * moon profile. A target with stored coordinates is taken as given, its catalog
 * and number read off its name by [idPattern] when the config names none; any other target is
 * looked up through SIMBAD and throws IllegalStateException when it cannot be resolved.
 */
suspend fun planNights(
    inputFile: File,
    idPattern: Regex,
    date: NightDateSource = NightDateSource.FromConfig,
): LoadedSession {
    val config = configJson.decodeFromString(SessionConfig.serializer(), inputFile.readText())
    val site = buildSession(config, null, null)
    val location = site.location
    val night = when (date) {
        is NightDateSource.Explicit -> date.date
        NightDateSource.FromConfig -> LocalDate.parse(config.nightDate)
        NightDateSource.FromClock -> LocalDate.now(resolveZoneId(location))
    }
    // The criteria of the site the plan is made at (its config with the home site laid over it).
    val criteria = checkNotNull(site.optimizationCriteria)
    val forecast = ForecastSourceResolver.resolve(site.config.forecastProviderId, config.astrosphericApiKey)
    val slots = forecast.provider.fetchSlotsOnDate(location, night)
    // The config's planNights is held to 1..7; each night is its own dark window.
    val nights = (config.planNights ?: 1).coerceIn(1, 7)
    val ranges = (0 until nights).map { NightWindows.nightWindow(night.plusDays(it.toLong()), location, criteria.twilightType) }

    val moonProfiles = MoonProfileResolver.resolveProfiles(config.moonProfiles, site.siteId) { logger.warn(it) }
    val resolver by lazy { SimbadResolver.createResolver() }
    val targets = config.targets
        .filter { it.enabled && it.category == TargetCategory.ACTIVE && it.completedAtUtc == null }
        .map { t ->
            val dso = if (t.raDeg != null && t.decDeg != null) {
                val match = idPattern.find(t.name?.trim() ?: "")
                DeepSkyObject(
                    t.catalog ?: match?.groupValues?.get(1) ?: "USER",
                    t.id ?: match?.groupValues?.get(2)?.toInt() ?: 0,
                    t.name ?: t.resolveSimbadId(), t.raDeg, t.decDeg, t.objectType ?: "",
                    t.magnitude, t.sizeArcmin, t.simbadId,
                )
            } else {
                resolver.resolve(t.resolveSimbadId()) ?: error("SIMBAD could not resolve target: '${t.resolveSimbadId()}'")
            }
            openTarget(config, t, dso, moonProfiles)
        }
        .filter { target -> target.filters.sumOf { it.desiredIntegrationSeconds } > 0 }

    val session = ImagingSession(
        night, location, targets, criteria, slots, ranges,
        config.targetPriorityOrder ?: emptyList(), config.dispatchScoring,
        lockedTargetIds = config.unavailableFilters.orEmpty().toSet(),
    )
    return LoadedSession(
        session, forecast.provider, config.gaGenerations, config.gaPopulationSize,
        config.gaMutationProbability, config.gaCrossoverProbability, forecast.label,
        buildFilters(config), nights, site.horizonSource, site,
        null, emptyList(), emptyList(), emptyList(), emptyList(),
        buildRequest(config), buildPlan(config), CameraControls.DEFAULT, emptySet(),
    )
}

/** [t] as the planner takes it: [dso] with what is left of each filter's demand (an exposure template's filters for a target on one). */
internal fun openTarget(config: SessionConfig, t: TargetConfig, dso: DeepSkyObject, moonProfiles: Map<String, MoonAvoidanceProfile>): Target {
    // A target on an exposure template plans the template's filters, none of them done yet.
    val template = t.templateName?.let { name ->
        config.exposureTemplates.firstOrNull { it.name == name } ?: error("Exposure template '$name' not found in config")
    }
    val filters = template?.filters?.map { f ->
        remainingPlan(FilterConfig(f.type, 0.0, f.subframes, f.exposureSeconds, f.gain, f.offset, f.moonProfileName,
            f.ditherFrequency, f.planned, 0, f.plannedSeconds, null, f.readoutMode), moonProfiles)
    } ?: t.filters.map { remainingPlan(it, moonProfiles) }
    return Target(
        dso, filters, t.name ?: dso.simbadMainId ?: dso.name,
        t.minimumImagingTimeMinutes, t.rotationAngleDeg, t.mosaicId, t.panelLabel, t.mosaicName, t.targetId,
    )
}

/**
 * One filter's remaining demand: the planned subframes (the config's planned count, else its
 * integration hours over the exposure, else its subframes) less the accepted ones, in seconds.
 */
private fun remainingPlan(f: FilterConfig, moonProfiles: Map<String, MoonAvoidanceProfile>): FilterPlan {
    val ex = f.exposureSeconds.coerceAtLeast(1)
    val count = f.planned
        ?: if (f.integrationHours > 0.0 && f.subframes <= 0) (f.integrationHours * 3600 / ex).toInt().coerceAtLeast(1)
        else f.subframes.coerceAtLeast(0)
    val planned = clampProduct(f.plannedSeconds, count, ex)
    val accepted = clampProduct(f.acceptedSeconds, f.accepted.coerceAtLeast(0), ex).coerceAtMost(planned)
    return FilterPlan(f.type, planned - accepted, f.exposureSeconds, f.gain, f.offset, f.ditherFrequency, planned / ex, accepted / ex, f.readoutMode)
        .apply { moonAvoidance = f.moonProfileName?.let { moonProfiles[it] } }
}
