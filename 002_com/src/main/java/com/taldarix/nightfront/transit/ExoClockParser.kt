/*
 * Turns a JSON object of planet entries into PlanetElements records plus a tally of rejection
 * reasons. parseCatalog walks each entry once and fills a result list and a SkipTally that are
 * local to the call, so separate calls share no state. Inside the labelled run block, each failed
 * requirement records one reason and returns null for that entry, and the walk moves on to the
 * next entry. Host coordinates come from the sexagesimal helpers below, which return null rather
 * than throw on bad text.
 */
package com.taldarix.nightfront.transit

import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Parses ExoClock's JSON planet catalog: an object keyed by planet name, each entry holding the
 * transit ephemeris and the host star's J2000 RA/Dec in sexagesimal ("17:02:30.902").
 *
 * A planet record needs a host position, a BJD_TDB mid-time, a period and a duration above zero.
 * Rejections are counted by reason in the tally rather than guessed around.
 */
object ExoClockParser {

    fun parseCatalog(json: String): ParseResult {
        // Only a non-object root is rejected here by this message; text that is not valid JSON
        // already fails inside parseToJsonElement.
        val root = jsonConfig.parseToJsonElement(json) as? JsonObject
            ?: throw IllegalArgumentException("the ExoClock response is not a JSON object of planets")
        val tally = SkipTally()
        val planets = arrayListOf<PlanetElements>()
        for ((key, value) in root) {
            val entry = value as? JsonObject
            // An entry that is not itself an object is counted and skipped rather than aborting
            // the whole catalog.
            val accepted: PlanetElements? = if (entry == null) {
                tally.add("not an object"); null
            } else run parse@{
                // The map key is the fallback name, so a missing "name" field with a blank key is
                // the only way to land in "no name".
                val name = JsonValues.getString(entry, "name") ?: key.trim().takeIf { it.isNotEmpty() }
                    ?: run { tally.add("no name"); return@parse null }
                val midTimeFormat = JsonValues.getString(entry, "ephem_mid_time_format")
                // Right ascension is parsed in hours and scaled to degrees, e.g. 17:02:30.902
                // gives 17.041917 h, which becomes 255.6288°.
                val raDegrees = JsonValues.getString(entry, "ra_j2000")?.let(::parseRightAscension)?.times(15.0)
                val decDegrees = JsonValues.getString(entry, "dec_j2000")?.let(::parseDeclination)
                if (raDegrees == null || decDegrees == null) {
                    tally.add("no host position"); null
                } else {
                    val t0: Double
                    val timeSystem: String
                    val t0Bjd = JsonValues.getDouble(entry, "t0_bjd_tdb")
                    if (t0Bjd != null) {
                        t0 = t0Bjd; timeSystem = "BJD_TDB"
                    } else {
                        val ephemTime = JsonValues.getDouble(entry, "ephem_mid_time")
                            ?: run { tally.add("no T0"); return@parse null }
                        when (midTimeFormat) {
                            // A missing format is taken as BJD_TDB; the format is never consulted
                            // when t0_bjd_tdb is present.
                            null, "BJD_TDB" -> { t0 = ephemTime; timeSystem = "BJD_TDB" }
                            else -> { tally.add("mid-time not BJD_TDB ($midTimeFormat)"); return@parse null }
                        }
                    }
                    // The takeIf runs after the elvis, so a zero or negative period_days rejects
                    // the entry without falling back to ephem_period.
                    val period = (JsonValues.getDouble(entry, "period_days")
                        ?: JsonValues.getDouble(entry, "ephem_period"))?.takeIf { !(it <= 0.0) }
                        ?: run { tally.add("no period"); return@parse null }
                    val duration = JsonValues.getDouble(entry, "duration_hours")?.takeIf { !(it <= 0.0) }
                        ?: run { tally.add("no duration"); return@parse null }
                    PlanetElements(
                        planetName = name, hostName = JsonValues.getString(entry, "star"),
                        raDeg = raDegrees, decDeg = decDegrees,
                        hostVMag = JsonValues.getDouble(entry, "v_mag"),
                        t0BjdTdb = t0,
                        t0UncDays = (JsonValues.getDouble(entry, "t0_unc")
                            ?: JsonValues.getDouble(entry, "ephem_mid_time_e1"))?.let { abs(it) },
                        periodDays = period,
                        periodUncDays = (JsonValues.getDouble(entry, "period_unc")
                            ?: JsonValues.getDouble(entry, "ephem_period_e1"))?.let { abs(it) },
                        durationHours = duration,
                        depthMmag = JsonValues.getDouble(entry, "depth_r_mmag")?.takeIf { it > 0 },
                        exoClockPriority = JsonValues.getString(entry, "priority"),
                        // A zero O-C only counts when observations back it.
                        driftMin = JsonValues.getDouble(entry, "current_oc_min")?.takeIf { oc ->
                            val count = JsonValues.getDouble(entry, "total_observations")
                            // The bound rejects infinite and NaN values, and a count of exactly
                            // zero drops any O-C; e.g. oc 0 with no count is dropped, oc 3.2 with
                            // no count is kept.
                            abs(oc) <= Double.MAX_VALUE && count != 0.0
                                && (oc != 0.0 || (count != null && count > 0))
                        },
                        publishedTimeSystem = timeSystem,
                        positionEpochYear = 2000.0
                    )
                }
            }
            if (accepted != null) planets.add(accepted)
        }
        return ParseResult(planets, tally.snapshot())
    }

    /** "17:02:30.902" → 17.04191… (hours). */
    fun parseRightAscension(value: String): Double? =
        parseSexagesimal(value)?.takeIf { it >= 0.0 && it < 24.0 }

    /** "-42:20:08.41" → -42.3356… (degrees). */
    fun parseDeclination(value: String): Double? =
        parseSexagesimal(value)?.takeIf { it in -90.0..90.0 }

    private fun parseSexagesimal(value: String): Double? {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        val negative = trimmed.startsWith("-")
        // The sign is read before it is stripped, so "-00:30:00" still yields -0.5 even though the
        // leading part parses as 0.
        val parts = trimmed.trimStart('+', '-').split(':', ' ').filter { it.isNotEmpty() }
        if (parts.isEmpty() || parts.size > 3) return null
        // The return inside map leaves parseSexagesimal itself, so one non-numeric part makes the
        // whole value null.
        val numbers = parts.map { it.toDoubleOrNull() ?: return null }
        // Minutes and seconds are not range-checked; "-42:20:08.41" gives 42 + 0.333333 + 0.002336
        // = 42.335669 before the sign is applied.
        val magnitude = numbers[0] + (numbers.getOrNull(1) ?: 0.0) / 60.0 + (numbers.getOrNull(2) ?: 0.0) / 3600.0
        return if (magnitude.isFinite()) if (negative) -magnitude else magnitude else null
    }

    /**
     * Lenient parsing accepts relaxed JSON syntax, and unknown keys are ignored.
     */
    private val jsonConfig: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
}
