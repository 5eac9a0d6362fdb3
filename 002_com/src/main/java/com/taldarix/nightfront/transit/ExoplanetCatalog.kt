package com.taldarix.nightfront.transit

import com.taldarix.nightfront.astro.DeltaT
import java.net.URLEncoder
import kotlin.math.abs
import kotlin.math.log10
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Parses the NASA Exoplanet Archive "Planetary Systems, Composite Parameters" table (`pscomppars`),
 * as returned by the TAP sync endpoint with `format=json`, into [PlanetElements]. A row that can't be
 * used is skipped and counted by reason. A mid-transit time in a UTC-based system is shifted by the
 * [DeltaT] offset; the other accepted systems are used as given.
 */
object ExoplanetCatalog {

    /** JSON parser for the archive response. */
    private val client = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** ADQL query: the needed columns of every transiting planet in the composite table. */
    private const val QUERY =
        "select pl_name,hostname,ra,dec,sy_vmag," +
            "pl_orbper,pl_orbpererr1,pl_orbpererr2,pl_tranmid,pl_tranmiderr1,pl_tranmiderr2," +
            "pl_trandur,pl_trandep,pl_tranmid_systemref,sy_pmra,sy_pmdec,ra_reflink " +
            "from pscomppars where tran_flag=1"

    /**
     * URLEncoder does form encoding, so spaces become "+"; turning them into %20 keeps the query
     * valid in a URL. A literal "+" would already be %2B, so only spaces are changed.
     */
    private val archiveUrl: String get() = System.getProperty("nightfront.exoplanetarchive.url", "https://exoplanetarchive.ipac.caltech.edu/TAP/sync") + "?" +
        "query=${URLEncoder.encode(QUERY, Charsets.UTF_8).replace("+", "%20")}&format=json"

    /** The archive query URL. */
    val url: String get() = archiveUrl

    /** Mid-time systems used as given. */
    private val terrestrialTimeSystems = setOf("BJD-TDB", "BJD-TT", "HJD-TDB", "BJD")

    /** UTC-based mid-time systems, shifted by the [DeltaT] offset before use. */
    private val utcTimeSystems = setOf("BJD-UTC", "HJD-UTC", "HJD")

    /**
     * Reference epoch (Julian year) of a row's host position, by the `ra_reflink` that supplies it:
     * 2015.5 when the link names TIC v8, else null. Missing → null.
     */
    fun epochForCatalogId(reflink: String?): Double? {
        // Upper-casing makes the TICV8 match ignore case.
        val id = reflink?.uppercase() ?: return null
        if (id.contains("TICV8")) return 2015.5
        return null
    }

    /**
     * Parse the archive JSON payload into elements + a skip breakdown. The payload must be a JSON
     * *array* of row objects (the TAP `format=json` shape); anything else throws. A bad row doesn't
     * throw — it is skipped and counted by reason.
     */
    fun parsePlanets(json: String): ParseResult {
        // Malformed JSON throws here, before any row is read.
        val root = client.parseToJsonElement(json)
        val rows = root as? JsonArray
            ?: throw IllegalArgumentException("the NASA Exoplanet Archive response is not a JSON array of planets")
        val skipped = SkipTally()
        val planets = ArrayList<PlanetElements>()
        // A null row was already counted by toPlanet, so continue only skips the add.
        for (element in rows) planets.add(toPlanet(element, skipped) ?: continue)
        return ParseResult(planets, skipped.snapshot())
    }

    private fun toPlanet(element: JsonElement, skipped: SkipTally): PlanetElements? {
        val obj = element as? JsonObject
            ?: run { skipped.add("not an object"); return null }

        val name = obj.getString("pl_name") ?: run { skipped.add("no name"); return null }
        // The range is half-open, so 360.0 is rejected. A value outside the range counts as "no
        // host position", the same as a missing one.
        val ra = obj.getDouble("ra")?.takeIf { it in 0.0..<360.0 }
        val dec = obj.getDouble("dec")?.takeIf { it in -90.0..90.0 }
        if (ra == null || dec == null) { skipped.add("no host position"); return null }

        val t0Raw = obj.getDouble("pl_tranmid") ?: run { skipped.add("no T0"); return null }
        val systemRef = obj.getString("pl_tranmid_systemref")

        // Only a named time system is accepted: TDB/TT-based mid-times are used as given, UTC-based
        // ones are shifted by the DeltaT offset.
        val ref = systemRef?.uppercase()
        // Matching on the upper-cased ref accepts "bjd-tdb" as well as "BJD-TDB". A bare "BJD" is
        // used as given, and a bare "HJD" is shifted as UTC.
        val t0Jd = when {
            ref != null && ref in terrestrialTimeSystems -> t0Raw
            ref != null && ref in utcTimeSystems -> {
                // The offset is in seconds and is divided by 86400 to get days. For example, 69 s
                // adds 69/86400 ≈ 0.0008 d to T0.
                val elapsed = DeltaT.jdToUnixSeconds(t0Raw)
                val deltaTSec = DeltaT.terrestrialOffset(elapsed)
                t0Raw + deltaTSec / 86400.0
            }
            else -> { skipped.add("mid-time system not convertible (${systemRef ?: "none stated"})"); return null }
        }

        // A zero or negative period or duration skips the row. A missing or invalid depth only
        // leaves depthMmag null.
        val period = obj.getDouble("pl_orbper")?.takeIf { it > 0.0 }
            ?: run { skipped.add("no period"); return null }
        val durationDays = obj.getDouble("pl_trandur")?.takeIf { it > 0.0 }
            ?: run { skipped.add("no duration"); return null }

        // The Archive gives the depth as a percentage; convert it to a magnitude drop in mmag.
        val depthMmag = obj.getDouble("pl_trandep")?.let { depthToMagnitudeDrop(it) }

        // Host proper motion, and the reference epoch of the host position (from ra_reflink).
        val pmRaMasYr = obj.getDouble("sy_pmra")
        val pmDecMasYr = obj.getDouble("sy_pmdec")
        // This is null unless ra_reflink names TIC v8.
        val referenceEpoch = epochForCatalogId(obj.getString("ra_reflink"))

        // Each uncertainty is the larger absolute bound, so +0.002/−0.003 gives 0.003, and one
        // missing bound uses the other. vizierCatalogId is always null here. timeSystem keeps the
        // raw, non-upper-cased text.
        return PlanetElements(
            planetName = name,
            hostName = obj.getString("hostname"),
            raDeg = ra,
            decDeg = dec,
            hostVMag = obj.getDouble("sy_vmag"),
            t0BjdTdb = t0Jd,
            t0UncDays = maxAbsError(obj.getDouble("pl_tranmiderr1"), obj.getDouble("pl_tranmiderr2")),
            periodDays = period,
            periodUncDays = maxAbsError(obj.getDouble("pl_orbpererr1"), obj.getDouble("pl_orbpererr2")),
            durationHours = durationDays,
            depthMmag = depthMmag,
            publishedTimeSystem = systemRef,
            // Proper motion is kept only as a pair: one component alone is dropped.
            pmRaMasYr = if (pmDecMasYr != null) pmRaMasYr else null,
            pmDecMasYr = if (pmRaMasYr != null) pmDecMasYr else null,
            positionEpochYear = referenceEpoch,
        )
    }

    /** The larger magnitude of the two error bounds (null if both are null). */
    private fun maxAbsError(err1: Double?, err2: Double?): Double? =
        if (err1 == null && err2 == null) null else maxOf(abs(err1 ?: 0.0), abs(err2 ?: 0.0))

    /**
     * Archive transit depth (a PERCENT) → magnitude drop (mmag), through the relative flux:
     * `Δmag = -2.5·log10(1 − depth/100)`. null for a non-positive / ≥100% depth.
     */
    fun depthToMagnitudeDrop(depthPercent: Double): Double? {
        // At 100% the argument of log10 would be 0, giving infinity, so that depth is refused.
        if (depthPercent <= 0.0 || depthPercent >= 100.0) return null
        // For example, 1% gives −2500·log10(0.99) ≈ 10.91 mmag.
        return -2500.0 * log10(1.0 - depthPercent / 100.0)
    }
}
