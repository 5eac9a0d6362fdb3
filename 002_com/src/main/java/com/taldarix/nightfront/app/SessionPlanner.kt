@file:JvmName("SiteSessionPlannerKt")

package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.OptimizationCriteria
import java.time.ZoneId
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.apache.logging.log4j.LogManager

private val log = LogManager.getLogger("NightFront")

/**
 * Assembles the active [ObservingPlan] from the config's site choices.
 *
 * - fewer than two sites: the config's (home-overlaid) top level is used; a
 *   [geo] point more than 10 km away only adds a note.
 * - no [geo] point: the home site if one is flagged, else the top level.
 * - otherwise the site nearest to [geo] is used when it is within 10 km;
 *   failing that, [geo] itself becomes the location, in [zone].
 *
 * The returned plan carries the reconciler's mismatches plus a note on the
 * selection made.
 */
fun buildSession(config: SessionConfig, geo: GeoPoint?, profile: HorizonProfile?, zone: ZoneId = ZoneId.systemDefault()): ObservingPlan {
    // A null site list counts as empty and takes the fewer-than-two path.
    val sites = config.sites ?: emptyList()
    val homeSite = SessionReconciler.findHomeSite(config)
    val mismatches = SessionReconciler.findMismatches(config)
    // Working config with the home site promoted; the caller's config is not touched.
    val effective = homeSite?.let { SessionReconciler.applySiteEntry(config, it) } ?: config

    if (sites.size < 2) {
        // A one-site config plans at its site, but a --site-near that is
        // clearly elsewhere is worth a note.
        val note = geo?.let { point ->
            val km = distanceKm(point, effective.location)
            // A null note adds nothing to the plan's messages.
            if (km <= 10.0) null else "--site-near (${point.toCoordinateString()}) is ${formatKm(km)} from this config's only site: a one-site config plans at its site."
        }
        return plan(profile, mismatches, effective, homeSite?.id, "config") { note }
    }

    if (geo == null) {
        if (homeSite == null) {
            // With no home site, effective is the config itself.
            return plan(profile, mismatches, config, null, "config") { "Planning at the top-level site: no site is home, and no --site-near was given." }
        }
        val label = "home site " + SessionReconciler.siteLabel(homeSite)
        return plan(profile, mismatches, effective, homeSite.id, "config") { "Planning at $label: no --site-near was given." }
    }

    // Sites without a location are skipped; if none has one, nearest is null and the geo point is
    // used.
    val distances = sites.mapNotNull { site -> site.location?.let { site to distanceKm(geo, it) } }
    val nearest = distances.minByOrNull { it.second }
    // The 10 km limit is inclusive, as in the one-site check.
    if (nearest != null && nearest.second <= 10.0) {
        val (site, distance) = nearest
        // Identity, not equality: only the very entry found as home is labelled "home site", even
        // if another entry holds equal values.
        val label = (if (site === homeSite) "home site " else "site ") + SessionReconciler.siteLabel(site)
        // The chosen site is overlaid on the home-promoted config, so any home settings it does
        // not override remain in force.
        return plan(profile, mismatches, SessionReconciler.applySiteEntry(effective, site), site.id, "config") {
            "Planning at $label, ${formatKm(distance)} from NINA's profile location."
        }
    }

    // Nothing within 10 km: NINA's geo point becomes the location.
    val minAltitude = effective.criteria.minAltitudeDeg
    // A missing elevation is taken as 0 m; the zone is the one passed in, by default the system's.
    val builtLocation = LocationConfig(geo.latitude, geo.longitude, geo.elevationMeters ?: 0.0, zone.id)
    // The geo site brings no horizon of its own and keeps the effective config's minimum altitude
    // as its floor.
    val geoSite = SiteEntryConfig(location = builtLocation, horizon = null, minAltitudeDeg = minAltitude)
    val nearestNote = nearest?.let { (site, distance) -> "; the nearest, ${SessionReconciler.siteLabel(site)}, is ${formatKm(distance)} away" } ?: ""
    val floorOwner = homeSite?.let { "home site " + SessionReconciler.siteLabel(it) } ?: "the top level"
    // Locale.ROOT keeps the decimal point a dot whatever the system locale.
    val floor = "the Min Altitude of $floorOwner (${String.format(Locale.ROOT, "%.1f°", minAltitude)})"
    return plan(profile, mismatches, SessionReconciler.applySiteEntry(effective, geoSite), null, "cli") { horizon ->
        "No site in this config is within 10 km of NINA's profile location (${geo.toCoordinateString()}$nearestNote): planning there, in the rig computer's time zone (${zone.id}), against " +
            (if (horizon != null) "NINA's profile horizon." else "$floor: NINA's profile gives no horizon.")
    }
}

/**
 * Resolves the horizon for [config] and builds the plan; [note] receives the
 * resolved horizon and its result, if any, is appended to [mismatches].
 */
private fun plan(profile: HorizonProfile?, mismatches: List<String>, config: SessionConfig, siteId: String?, source: String, note: (HorizonProfile?) -> String?): ObservingPlan {
    val horizon = pickHorizon(config, profile)
    // The note sees the resolved horizon; a null note is dropped by listOfNotNull.
    return ObservingPlan(config, siteId, source, horizon.first, horizon.second, mismatches + listOfNotNull(note(horizon.first)))
}

/**
 * The horizon in force and where it came from ("config", "cli" or null).
 * A usable config horizon wins over [profile]; a conflict is logged.
 */
private fun pickHorizon(config: SessionConfig, profile: HorizonProfile?): Pair<HorizonProfile?, String?> {
    // A horizon with fewer than two points counts as absent, so a profile horizon can then apply.
    val configHorizon = config.criteria.horizon?.takeIf { it.hasAtLeastTwoPoints() }
    val horizon = resolveHorizon(config, profile)
    // Equal horizons from both sources are not reported as a conflict.
    if (configHorizon != null && profile != null && profile != configHorizon) {
        log.info("Both the config and --horizon supplied a horizon; using the config's (${configHorizon.points.size} points, ${"%.1f".format(configHorizon.minAltitudeDeg)}-${"%.1f".format(configHorizon.maxAltitudeDeg)}°). The config is authoritative so that a replan cannot re-solve a night against a different sky than the plan it replaces.")
    }
    // The source is "config" whenever the config horizon is usable, even if the profile's is
    // identical.
    return horizon to (if (configHorizon != null) "config" else if (horizon != null) "cli" else null)
}

/** The config's horizon if usable, else [profile] if usable, else null. */
fun resolveHorizon(config: SessionConfig, profile: HorizonProfile?): HorizonProfile? =
    config.criteria.horizon?.takeIf { it.hasAtLeastTwoPoints() } ?: profile?.takeIf { it.hasAtLeastTwoPoints() }

fun buildCriteria(config: SessionConfig, horizon: HorizonProfile?): OptimizationCriteria = with(config.criteria) {
    OptimizationCriteria(
        minAltitudeDeg = minAltitudeDeg, minMoonSeparationDeg = minMoonSeparationDeg,
        timeBinMinutes = timeBinMinutes, twilightType = twilightType, weights = weights,
        consistencyExponent = consistencyExponent,
        slewCenterRotateMinutes = slewCenterRotateMinutes, meridianFlipMinutes = meridianFlipMinutes,
        ditherMinutes = ditherMinutes, minExposuresBeforeFilterChange = minExposuresBeforeFilterChange,
        filterCoverageFloor = filterCoverageFloor, autofocusMinutes = autofocusMinutes,
        autofocusIntervalHours = autofocusIntervalHours, autofocusPeriodicEnabled = autofocusPeriodicEnabled,
        autofocusOnFilterChange = autofocusOnFilterChange, autofocusAfterSlew = autofocusAfterSlew,
        filterWorkRemainingWeight = filterWorkRemainingWeight,
        filterMoonRestrictivenessWeight = filterMoonRestrictivenessWeight,
        filterRotationWeight = filterRotationWeight,
        utilizationGlobalWeight = utilizationGlobalWeight,
        completionInfluenceWeight = completionInfluenceWeight,
        filterPreferenceRules = allPreferenceRules,
        horizon = horizon,
        // Both optional in the config; defaults apply when absent.
        balanceMosaicPanels = balanceMosaicPanels ?: false,
        mosaicPanelHandoffHours = mosaicPanelHandoffHours ?: 1.0,
    )
}

// --- Distances ---------------------------------------------------------------

/** Great-circle distance in kilometers, haversine. */
fun distanceKm(a: GeoPoint, b: LocationConfig): Double {
    val lat1 = Math.toRadians(a.latitude)
    val lat2 = Math.toRadians(b.latitude)
    val dLat = lat2 - lat1
    val dLon = Math.toRadians(b.longitude - a.longitude)
    val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
    // Mean Earth radius; one degree of latitude then comes to about 111.2 km.
    val earthRadiusKm = 6371.0088
    // Clamping guards asin against rounding that pushes sqrt(h) just above 1 for near-antipodal
    // points, which would give NaN.
    return 2 * earthRadiusKm * asin(min(1.0, sqrt(h)))
}

/** "2.4 km" below 100 km, "312 km" beyond. */
private fun formatKm(km: Double): String = if (km < 100) "%.1f km".format(Locale.ROOT, km) else "%.0f km".format(Locale.ROOT, km)
