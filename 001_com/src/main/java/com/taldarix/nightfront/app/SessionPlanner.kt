package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.DateRangeHelper
import com.taldarix.nightfront.astro.ForecastSlots
import com.taldarix.nightfront.catalog.StandardCatalog
import com.taldarix.nightfront.forecast.ForecastCache
import com.taldarix.nightfront.forecast.ForecastException
import com.taldarix.nightfront.forecast.ForecastFactory
import com.taldarix.nightfront.forecast.ForecastHolder
import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.model.CatalogEntry
import com.taldarix.nightfront.model.FilterDefinition
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.FilterRole
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.MoonAvoidanceProfile
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.app.PlannedTarget
import com.taldarix.nightfront.model.TargetStatus
import com.taldarix.nightfront.model.TwilightType

import kotlinx.serialization.json.Json

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException

private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

private val logger: Logger = LogManager.getLogger("NightFront")

/** Load a session config and build an [ImagingSession] ready for the optimizer. Targets
 *  are resolved through [catalog] here; a target that cannot be resolved throws
 *  IllegalStateException rather than being scheduled without a position. */
suspend fun planSession(
    configFile: File,
    catalog: StandardCatalog,
    date: NightSelector = NightSelector.FromConfig,
    strict: Boolean = false,
    ledger: CollectedLedger = CollectedLedger(),
    nightsOverride: Int? = null,
    horizonOverride: HorizonProfile? = null,
    exposureVariant: String? = null,
    _ledgerFallback: Boolean = false
): LoadedSession {
    // ignoreUnknownKeys lets a config with extra fields load. A missing required field or a
    // malformed file throws here, before anything is resolved.
    val config = json.decodeFromString(SessionConfig.serializer(), configFile.readText())

	val location = Location(
		latitude  = config.location.latitude,
		longitude = config.location.longitude,
		altitudeM = config.location.altitude,
		timeZone  = config.location.timeZone,
	)

	// Resolve once: every slate, the optimizer's horizon, and the forecast fetch below
	// anchor to this night — never a second wall-clock read.
	val nightAnchor = when (date) {
		is NightSelector.FromConfig -> LocalDate.parse(config.nightDate)
		is NightSelector.FromClock -> observingNight(location, configTwilight(config))
		is NightSelector.Explicit -> date.date.also { requireNightDate(it, location) }
	}

    // A repeated profile name keeps the last definition.
    val moonProfileMap = config.moonProfiles.associate { mp ->
        mp.name to MoonAvoidanceProfile(
            mp.name,
            mp.separationDeg,
            mp.widthDays,
            mp.relaxScale,
            mp.minAltDeg,
            mp.maxAltDeg,
        )
    }

    // associate keeps the last entry when names repeat, so a duplicated filter or template name
    // resolves to its last definition.
    val filterLookup = config.filterDefinitions.associate { it.name to it.role }
    val exposureLookup = config.exposureTemplates.associate { it.name to it }

	// A ledger for a different rig's directory is the cross-rig leak; and tonight's
	// plan must never be cut against a session imaged on another night.
	val rigLedger = ledger.normalized().forFile(configFile.canonicalPath)
	val ledgerForDate = rigLedger.forDate(nightAnchor)

    // Operator-declared exposure variant: names an ExposureVariantConfig whose
    // {filter, exposureSeconds} pairs replace the configured exposure for that filter.
    val variants = exposureVariantOverrides(config, exposureVariant)

    val targetPlanResult = buildTargetPlans(
        config, catalog, moonProfileMap, filterLookup, exposureLookup, ledgerForDate, variants,
    )
    var plans = targetPlanResult.plans

    // When every target comes out fully complete once the ledger is applied, retry
    // without it: a wrong ledger would otherwise report nothing to plan.
    if (plans.isEmpty() && ledgerForDate.entries.isNotEmpty()) {
        // Resolves every target through the catalog a second time.
        val retry = plannedTargets(
            config, catalog, moonProfileMap, filterLookup, exposureLookup, CollectedLedger(), variants,
        )
        if (retry.isNotEmpty()) {
            logger.warn(
                "Every target came out fully complete once the collected-frames ledger " +
                    "was applied, but ${retry.size} target(s) still have demand " +
                    "without it. Planning WITHOUT the ledger rather than reporting " +
                    "nothing to plan — the ledger's counts look wrong, and reporting " +
                    "nothing to plan would clear tonight's imaging."
            )
            plans = retry
        }
    }

    // Ledger entries whose target name matches no config target: those frames reduce
    // no target's demand, so they are reported rather than silently ignored.
    for (orphan in unmatchedTargetNames(ledgerForDate, targetPlanResult.planSettings)) {
        logger.warn(
            "Collected-frames ledger has entries for '$orphan', which matches no " +
                "target in this config — those frames will not reduce any target's " +
                "demand, so they may be re-shot. The usual cause is a target renamed in " +
                "NightFront after the plugin recorded it."
        )
    }

    // Ledger entries for a target that is in the config but not planned tonight.
    for (idle in incompleteTargetNames(ledgerForDate, targetPlanResult.planSettings)) {
        logger.warn(
            "Collected-frames ledger has entries for '$idle', whose target is in this " +
                "config but is not being planned tonight (disabled, Planned, or already " +
                "complete). Those frames stay with that target and reduce no other " +
                "target's demand, which is correct — but if you meant them to count " +
                "toward something you are shooting now, re-enable that target rather " +
                "than creating a new one with the same name."
        )
    }

    // Horizon resolution: the config's own horizon wins outright; the CLI's is the
    // fallback for a config that has none. The winner is logged.
    val configHorizon = config.criteria.horizon?.takeIf { it.isValid }
    // An invalid config horizon is discarded, and the CLI horizon then applies. With both absent
    // or invalid, horizon and horizonSource are null.
    val horizon = configHorizon ?: horizonOverride?.takeIf { it.isValid }
    val horizonSource = when {
        configHorizon != null -> "config"
        horizon != null -> "cli"
        else -> null
    }
    // Logged only when the two horizons actually differ.
    if (configHorizon != null && horizonOverride != null && horizonOverride != configHorizon) {
        logger.info(
            "Both the config and --horizon supplied a horizon; using the config's " +
                "(${configHorizon.points.size} points, " +
                "${"%.1f".format(configHorizon.minAltitude)}-" +
                "${"%.1f".format(configHorizon.maxAltitude)}°). The config is " +
                "authoritative so that a replan cannot re-solve a night against a " +
                "different sky than the plan it replaces."
        )
    }

    val criteria = OptimizationCriteria(
        config.criteria.minAltitude,
        config.criteria.maxAltitude,
        config.criteria.minFrames,
        config.criteria.twilight,
        config.criteria.weights,
        config.criteria.minMoonSeparation,
        config.criteria.maxAirmass,
        config.criteria.minTargetMinutes,
        config.criteria.slewMinutes,
        config.criteria.maxTargets,
        config.criteria.switchPenalty,
        config.criteria.meridianMarginMinutes,
        config.criteria.minScore,
        config.criteria.allowMeridianFlip,
        config.criteria.preferRising,
        config.criteria.balanceFilters,
        config.criteria.cloudWeight,
        config.criteria.seeingWeight,
        config.criteria.transparencyWeight,
        config.criteria.windWeight,
        config.criteria.humidityWeight,
        config.criteria.filterOrder,
        horizon,
        config.criteria.flag ?: false,
        config.criteria.scale ?: 1.0,
    )

    val forecastHolder = ForecastFactory.create(
        astrosphericApiKey = config.astrosphericApiKey,
        providerId         = config.forecastProviderId,
    )
    val source = forecastHolder.source
    // A failed fetch throws out of planSession unless strict allows the stale-cache fallback.
    val (slots, status) = fetchForecast(forecastHolder, location, nightAnchor, strict)

	// --nights overrides the config's planNights, which is held to 1..7.
	val nightCount = nightsOverride ?: config.planNights?.let { requested ->
		requested.coerceIn(1, 7).also { planned ->
			if (planned != requested) {
				logger.warn("Config planNights=$requested is outside 1..7; planning $planned night(s).")
			}
		}
	} ?: 1
	val slate = nightWindows(nightCount, nightAnchor, location, criteria.twilight, slots)

    val session = ImagingSession(
        date                = nightAnchor,
        location            = location,
        targets             = plans,
        criteria            = criteria,
        forecast            = slots,
        nightWindows        = slate,
        targetPriorityOrder = config.targetPriorityOrder ?: emptyList(),
        dispatchScoring     = config.dispatchScoring,
    )

    return LoadedSession(
        session,
        source,
        config.gaGenerations,
        config.gaPopulationSize,
        config.gaCrossoverProbability,
        config.gaMutationProbability,
        status,
        config.filterDefinitions.map { FilterDefinition(it.name, it.role, it.position) },
        nightCount,
        horizonSource,
        // With the fallback requested, also plan the full demand without any ledger.
        if (_ledgerFallback) {
            // Built with an empty ledger and fullDemand set. In the non-template path that zeroes
            // done, so even the config's accepted frames do not reduce this plan.
            buildTargetPlans(
                config, catalog, moonProfileMap, filterLookup, exposureLookup, CollectedLedger(), variants, true,
            ).plans
        } else {
            // null tells the caller no ledger-free plan was requested.
            null
        },
    )
}

private fun configTwilight(config: SessionConfig): TwilightType = config.criteria.twilight

/**
 * The contiguous observing windows the planner optimizes over: tonight's plus the later
 * forecast windows that start after it, earliest first, up to [count]. With no forecast
 * the slate cannot extend — tonight's window alone is returned.
 */
fun nightWindows(
    count: Int, date: LocalDate, location: Location,
    twilight: TwilightType, forecast: List<ForecastSlot>,
): List<LongRange> {
    val firstRange = DateRangeHelper.NightWindows.nightRange(date, location, twilight)
    if (count <= 1) return listOf(firstRange)
    val later = ForecastSlots.windowsFor(forecast, location, twilight, date)
        .filter { it.first > firstRange.last }
        .sortedBy { it.first }
        .take(count - 1)
    // The result may hold fewer than count windows. The log reports how many the forecast
    // supports, tonight included.
    if (later.size < count - 1) {
        logger.info("Requested $count nights; the forecast horizon supports ${later.size + 1}.")
    }
    return listOf(firstRange) + later
}

/**
 * The observing night a site-clock trigger should plan: the window in progress, or
 * tomorrow's when this date's has already closed.
 */
fun observingNight(
    location: Location,
    twilight: TwilightType,
    sinceEpochSecond: Long = SiteClock.nowEpochSecond(),
): LocalDate {
    val date = DateRangeHelper.NightWindows.dateFor(sinceEpochSecond, location)
    val night = DateRangeHelper.NightWindows.nightRange(date, location, twilight)
    // A window that ends exactly at the current second counts as closed, so the plan moves to the
    // next date.
    return if (night.last <= sinceEpochSecond) date.plusDays(1) else date
}

/**
 * Refuse a night date more than one day away from the real observing night at this site.
 */
fun requireNightDate(
    date: LocalDate,
    location: Location,
    epochSecond: Long = SiteClock.nowEpochSecond(),
) {
    val observing = DateRangeHelper.NightWindows.dateFor(epochSecond, location)
    val drift = ChronoUnit.DAYS.between(observing, date)
    // Example: observing night 10th, date 11th gives drift 1, which is accepted. Date 12th gives
    // drift 2, which throws IllegalArgumentException.
    require(drift in -1L..1L) {
        "--night-date=$date is $drift days from the observing night at this site " +
            "($observing). Refusing to plan a night that far off; omit the flag to use " +
            "the site clock, or correct the date."
    }
}

/**
 * Fetch the forecast. When the fetch fails, [allowStaleCache] is set and the provider has
 * an id, fall back to a cached forecast at most 48h old, labelled "stale-cache"; otherwise
 * the failure is thrown.
 *
 * Returns the slots AND the status label the plan is cut under.
 */
private suspend fun fetchForecast(
    holder: ForecastHolder,
    location: Location,
    date: LocalDate,
    allowStaleCache: Boolean,
): Pair<List<ForecastSlot>, String> {
    // Without a provider id there is no cache key, so the fetch runs unguarded and any failure
    // propagates even when allowStaleCache is set.
    val providerId = holder.providerName
        ?: return holder.source.fetch(location, date) to holder.label
    return try {
        holder.source.fetch(location, date) to holder.label
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!allowStaleCache) throw e
        // The cache is keyed by site coordinates and provider id only, not by the night date.
        val cached = ForecastCache.lookup(location.latitude, location.longitude, providerId)
        val ageSeconds = cached?.let { Instant.now().epochSecond - it.fetchedAt }
        // Only a non-empty cached forecast at most 48h old is used.
        val eligible = cached != null && cached.slots.isNotEmpty() &&
            ageSeconds != null && ageSeconds in 0..172_800L
        if (eligible) {
            // eligible already implies cached and ageSeconds are non-null. Example: 90_000 s
            // formats as "25.0".
            val age = "%.1f".format(ageSeconds!! / 3600.0)
            System.err.println(
                "WARN: forecast fetch failed (${e.message}); falling back to a STALE " +
                    "cached forecast from ${Instant.ofEpochSecond(cached!!.fetchedAt)} " +
                    "(${age}h old). Beyond the live-conditions window this plan rests on " +
                    "an out-of-date forecast."
            )
            return cached.slots to "stale-cache"
        }
        val why = when {
            cached == null || cached.slots.isEmpty() -> "no cached forecast is available"
            ageSeconds == null || ageSeconds < 0L -> "the cached forecast is future-dated (clock change?)"
            else -> "the cached forecast is ${"%.0f".format(ageSeconds / 3600.0)}h old, " +
                "beyond the 48h limit for planning against stale data"
        }
        throw ForecastException("Forecast fetch failed and $why: ${e.message}", e)
    }
}

private suspend fun plannedTargets(
    config: SessionConfig,
    catalog: StandardCatalog,
    moonProfileMap: Map<String, MoonAvoidanceProfile>,
    filterLookup: Map<String, FilterRole>,
    exposureLookup: Map<String, ExposureTemplateConfig>,
    ledger: CollectedLedger,
    variants: Map<FilterType, Int>,
): List<PlannedTarget> =
    buildTargetPlans(config, catalog, moonProfileMap, filterLookup, exposureLookup, ledger, variants).plans

private suspend fun lookupTarget(config: TargetConfig, catalog: StandardCatalog): CatalogEntry {
    // Manual-coordinate path: if the config carries both RA and Dec, skip SIMBAD
    // and build the entry directly.
    if (config.raDeg != null && config.decDeg != null) {
        // Coordinates from the config are taken as given; catNumber becomes 0 when none is
        // configured.
        return CatalogEntry(
            id               = config.catalog ?: "SIMBAD",
            catNumber        = config.catalogNumber ?: 0,
            fallbackId       = config.name ?: config.simbadId,
            raDeg            = config.raDeg,
            decDeg           = config.decDeg,
            type             = config.objectType ?: "",
            sizeMajor        = config.sizeArcmin,
            magnitude        = config.magnitude,
            displayName      = config.displayName,
        )
    }
    val lookupName = config.simbadId
    // error throws IllegalStateException, which the planSession doc promises for an unresolvable
    // target.
    return catalog.lookup(lookupName) ?: error("SIMBAD could not resolve target: '$lookupName'")
}

/** Operator-facing label for a planned target: the config's `name` when present,
 *  else the resolved entry's display name, else its id. */
private fun displayName(config: TargetConfig, entry: CatalogEntry): String =
    config.name ?: entry.displayName ?: entry.fallbackId

/**
 * Resolve the config's active targets and apply [ledger]'s per-target totals to each
 * target's filter counts: a target whose frames are already covered is dropped, a
 * partially-imaged target plans only the shortfall. The totals are allocated per filter
 * column via [allocateCounts], so a config with duplicate filter names cannot be
 * double-spent. With [fullDemand] nothing counts as done.
 */
private suspend fun buildTargetPlans(
    config: SessionConfig,
    catalog: StandardCatalog,
    moonProfileMap: Map<String, MoonAvoidanceProfile>,
    filterLookup: Map<String, FilterRole>,
    exposureLookup: Map<String, ExposureTemplateConfig>,
    ledger: CollectedLedger,
    variants: Map<FilterType, Int>,
    fullDemand: Boolean = false,
): TargetPlanResult {
    // lookupTarget throws for an unresolvable target, so one bad active target aborts the whole
    // plan. Disabled, non-active or completed targets are never looked up.
    val resolved = config.targets
        .filter { it.enabled && it.status == TargetStatus.ACTIVE && it.completedAt == null }
        .map { it to lookupTarget(it, catalog) }

    // Covers every config target. Planned ones are keyed with true; skipped or unresolved ones are
    // keyed with false, and a nameless one gets an empty name. The two ledger warnings in
    // planSession rely on this split to tell an orphan name from an idle target.
    val planSettings = PlanSettings.of(
        resolved.map { (target, entry) ->
            TargetKey(normalizeTargetName(displayName(target, entry)), target.id, true)
        } + config.targets
            .filterNot { target -> resolved.any { it.first === target } }
            .map { TargetKey(normalizeTargetName(it.name ?: ""), it.id, false) }
    )

    val plans = resolved.map { (target, entry) ->
        val name = displayName(target, entry)
        val key = TargetKey(normalizeTargetName(name), target.id)
        val filters = if (target.exposureTemplate != null) {
            val template = exposureLookup[target.exposureTemplate]
                ?: error("Exposure template '${target.exposureTemplate}' not found in config")
            val counts = allocateCounts(
                template.filters.map { it.filter.value },
                template.filters.map { templateFrameCount(it) },
            ) { filterName -> ledger.collectedFrames(planSettings, key, FilterType(filterName)) }
            template.filters.mapIndexed { i, filterConfig ->
                applyRole(templateFilterPlan(filterConfig, moonProfileMap, counts[i], variants), filterLookup)
            }
        } else {
            val counts = allocateCounts(
                target.filters.map { it.type.value },
                target.filters.map { remainingFrames(it) },
            ) { filterName -> ledger.collectedFrames(planSettings, key, FilterType(filterName)) }
            target.filters.mapIndexed { i, filterConfig ->
                applyRole(filterPlan(filterConfig, moonProfileMap, counts[i], variants, fullDemand), filterLookup)
            }
        }
        PlannedTarget(
            entry,
            mergeVariantRows(filters, name, variants.isNotEmpty()),
            name,
            target.priority,
            target.weight,
            target.notes,
            target.group,
            target.panel,
            target.id,
        )
    }.filter { plan -> plan.filters.sumOf { it.remainingSeconds } > 0 }

    return TargetPlanResult(plans, planSettings)
}

private fun templateFilterPlan(config: TemplateFilterConfig, moonProfileMap: Map<String, MoonAvoidanceProfile>,
                               frames: Int, variants: Map<FilterType, Int>): FilterPlan {
    val count = (config.planned ?: config.subframes).coerceAtLeast(0)
    // Floored at 1 so that plannedSeconds / ex below cannot divide by zero.
    val ex = config.exposureSeconds.coerceAtLeast(1)
    val plannedSeconds = totalSeconds(config.plannedSeconds, count, ex)
    // frames is what allocateCounts granted, already at most templateFrameCount; the clamp also
    // floors it at zero.
    val done = frames.coerceIn(0, plannedSeconds)
    val effectiveExposure = variantSeconds(config.filter, config.exposureSeconds, variants)
    // The frame counts divide by the configured exposure. Only the remaining seconds are rounded
    // up to the variant exposure.
    return applyMoonProfile(FilterPlan(config.filter, capAtLimit(plannedSeconds - done, effectiveExposure), effectiveExposure, config.gain, config.offset, config.ditherFrequency, plannedSeconds / ex, done / ex, config.readoutMode), config.moonProfileName, config.filter, moonProfileMap)
}

private fun exposureVariantOverrides(config: SessionConfig, name: String?): Map<FilterType, Int> {
    if (name.isNullOrBlank()) return emptyMap()
    // Matched case-insensitively, and the first variant with that name wins.
    val variant = config.exposureVariants.firstOrNull { it.name.equals(name, ignoreCase = true) }
    if (variant == null) {
        val known = config.exposureVariants.joinToString { it.name }
        logger.warn(
            "Exposure variant '$name' is not defined in this config (known: ${known.ifBlank { "none" }}) " +
                "— planning at the configured default exposures instead."
        )
        return emptyMap()
    }
    val overrides = variant.filters.associate {
        // Override exposures are floored at 1 s. A duplicated filter in one variant keeps the last
        // entry.
        it.filterType to maxOf(it.exposureSeconds, 1)
    }
    logger.info(
        "Exposure variant '${variant.name}' applied: " +
            overrides.entries.joinToString { "${it.key}=${it.value}s" }
    )
    return overrides
}

/** The exposure length [filter] collects at: the variant's override when one is active,
 *  else the configured default. Used by [filterPlan] and [templateFilterPlan]. */
private fun variantSeconds(filter: FilterType, base: Int, variants: Map<FilterType, Int>): Int =
    variants[filter]?.let { maxOf(it, 1) } ?: base

/**
 * Clamp a sub-[limit] count up to [limit], else leave it. A count at or above the limit
 * passes through; zero stays zero (genuinely complete).
 */
fun capAtLimit(frames: Int, limit: Int): Int =
    if (frames in 1 until limit) limit else frames

/**
 * For each filter column, the part of its [requested] count the ledger covers: one
 * [countFor] query per distinct name, its supply spent across that name's columns in
 * order, so a filter name that appears twice is not double-spent. A column missing from
 * [requested] counts as zero.
 */
fun allocateCounts(
    names: List<String>, requested: List<Int>, countFor: (name: String) -> Int,
): List<Int> {
    // One supply per distinct name, spent across that name's columns in order. Example: names [L,
    // R, L], requested [100, 50, 80], and the ledger reports 150 for L. The first L takes 100 and
    // leaves 50, so the second L takes only 50. The result for the L columns is [100, _, 50],
    // never 100 + 80.
    val remaining = HashMap<String, Int>()
    return names.mapIndexed { i, name ->
        val supply = remaining.getOrPut(name) { countFor(name).coerceAtLeast(0) }
        val column = requested.getOrElse(i) { 0 }
        val take = minOf(supply, column.coerceAtLeast(0))
        remaining[name] = supply - take
        take
    }
}

/**
 * One filter column's subframe count: [FilterConfig.planned] when set; else, for a
 * positive integration budget with no subframe count, budget ÷ exposure (at least one);
 * else the subframe count (at least zero).
 */
fun filterCount(config: FilterConfig): Int = config.planned
    ?: if (config.integrationHours > 0.0 && config.subframes <= 0)
        (config.integrationHours * 3600 / maxOf(config.exposureSeconds, 1)).toInt().coerceAtLeast(1)
    else config.subframes.coerceAtLeast(0)

fun remainingFrames(config: FilterConfig): Int {
    val ex = config.exposureSeconds.coerceAtLeast(1)
    // Planned minus accepted, floored at zero, so an over-collected column yields zero demand
    // rather than a negative value.
    return (totalSeconds(config.plannedSeconds, filterCount(config), ex) -
        totalSeconds(config.acceptedSeconds, config.accepted.coerceAtLeast(0), ex)).coerceAtLeast(0)
}

/** One template filter's planned demand, from its planned or default subframe count. */
fun templateFrameCount(config: TemplateFilterConfig): Int {
    val ex = config.exposureSeconds.coerceAtLeast(1)
    return totalSeconds(config.plannedSeconds, (config.planned ?: config.subframes).coerceAtLeast(0), ex)
}

private fun filterPlan(config: FilterConfig, moonProfileMap: Map<String, MoonAvoidanceProfile>,
                       frames: Int, variants: Map<FilterType, Int>,
                       ledgerApplied: Boolean): FilterPlan {
    val count = filterCount(config)
    val existing = config.accepted.coerceAtLeast(0)
    val ex = config.exposureSeconds.coerceAtLeast(1)
    val plannedSeconds = totalSeconds(config.plannedSeconds, count, ex)
    val acceptedSeconds = totalSeconds(config.acceptedSeconds, existing, ex)
    // With [ledgerApplied] nothing counts as done and the full demand is planned.
    val done = if (ledgerApplied) 0
               else (acceptedSeconds + frames).coerceIn(0, plannedSeconds)
    val seconds = plannedSeconds - done
    // Operator-declared exposure variant: substitute the override length for this
    // type when the named variant defines one — applied after the existing
    // deductions so the merge key and the remaining-subframe math see the variant.
    val effectiveExposure = variantSeconds(config.type, config.exposureSeconds, variants)
    return applyMoonProfile(FilterPlan(config.type, capAtLimit(seconds, effectiveExposure), effectiveExposure, config.gain, config.offset, config.ditherFrequency, plannedSeconds / ex, done / ex, config.readoutMode), config.moonProfileName, config.type, moonProfileMap)
}

/**
 * Under an exposure variant, rows of one target that now share filter, exposure and
 * camera settings are merged into one, summing their demand.
 */
private fun mergeVariantRows(filters: List<FilterPlan>, targetName: String, variantActive: Boolean): List<FilterPlan> {
    if (!variantActive || filters.size < 2) return filters

    data class Identity(
        val filter: FilterType,
        val exposureSeconds: Int,
        val gain: Int,
        val offset: Int,
        val ditherFrequency: Int,
        val readoutMode: Int?,
    )

    val groups = filters.groupBy {
        Identity(it.filter, it.exposureSeconds, it.gain, it.offset, it.ditherFrequency, it.readoutMode)
    }
    // When no two rows share an identity, the list is returned unchanged. groupBy otherwise keeps
    // the first-seen order of identities.
    if (groups.size == filters.size) return filters
    return groups.map { (key, rows) ->
        if (rows.size == 1) {
            rows.single()
        } else {
            logger.warn(
                "Exposure variant collapsed ${rows.size} '${key.filter}' rows on '$targetName' onto " +
                    "${key.exposureSeconds}s — merging their demand. They differed only by exposure " +
                    "before the variant was applied."
            )
            FilterPlan(
                key.filter,
                rows.sumOf { it.remainingSeconds },
                key.exposureSeconds,
                key.gain,
                key.offset,
                key.ditherFrequency,
                rows.sumOf { it.totalFrames },
                rows.sumOf { it.completedFrames },
                key.readoutMode,
            ).also { merged ->
                merged.moonProfile = rows.mapNotNull { it.moonProfile }.maxByOrNull { it.separationDeg }
                // Role comes from the first row of the group.
                merged.role = rows.first().role
            }
        }
    }
}

private fun applyMoonProfile(proto: FilterPlan, moonProfileName: String?, filterName: FilterType,
                             moonProfileMap: Map<String, MoonAvoidanceProfile>): FilterPlan {
    if (moonProfileName != null) {
        // A name not in the map sets moonProfile to null and only warns; planning continues
        // without avoidance for this filter.
        proto.moonProfile = moonProfileMap[moonProfileName]
        if (proto.moonProfile == null) {
            println("WARN: moon profile '$moonProfileName' not found — moon avoidance disabled for $filterName")
        }
    }
    return proto
}

private fun applyRole(plan: FilterPlan, filterLookup: Map<String, FilterRole>): FilterPlan {
    // A filter name absent from filterLookup leaves the plan's role as it was.
    filterLookup[plan.filter.value]?.let { plan.role = it }
    return plan
}
