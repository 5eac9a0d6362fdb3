package com.taldarix.nightfront.transit

import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Whether two archive entries describe the same planet: periods within tolerance and positions within 10 arcsec. */
fun isSamePlanet(a: PlanetElements, b: PlanetElements): Boolean {
    val ua = a.periodUncDays ?: 0.0
    val ub = b.periodUncDays ?: 0.0
    val combinedUnc = sqrt(ua * ua + ub * ub)
    val minPeriod = minOf(a.periodDays, b.periodDays)
    // Three times the combined uncertainty, capped at 1% and floored at 0.01% of the shorter period.
    val periodTol = maxOf((3.0 * combinedUnc).coerceAtMost(0.01 * minPeriod), 1.0e-4 * minPeriod)
    // Example: both periods 3.0 d with uncertainty 0.001 d each give combined 0.00141, times 3 is
    // 0.00424 d, which lies between the 0.0003 floor and the 0.03 cap. With no uncertainties the
    // tolerance is the 0.0003 d floor.
    if (abs(a.periodDays - b.periodDays) > periodTol) return false
    return angularSeparationArcsec(a.raDeg, a.decDeg, b.raDeg, b.decDeg) <= 10.0
}

/** Haversine separation of two positions given in degrees, in arcseconds. */
private fun angularSeparationArcsec(
    a1: Double, d1: Double,
    a2: Double, d2: Double,
): Double {
    val dec1 = Math.toRadians(d1)
    val dec2 = Math.toRadians(d2)
    val sinDDec2 = sin((dec2 - dec1) / 2.0)
    val sinDRa2 = sin(Math.toRadians(a2 - a1) / 2.0)
    val h = sinDDec2 * sinDDec2 + cos(dec1) * cos(dec2) * sinDRa2 * sinDRa2
    // Rounding can push h slightly outside 0..1, and sqrt or asin would then return NaN.
    val sepRad = 2.0 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    return Math.toDegrees(sepRad) * 3600.0
}

/**
 * Merges the ExoClock and NASA Exoplanet Archive sections into one record per `planetCode`, sorted
 * by code. A NASA entry is paired with the ExoClock entry of the same code, else with the first
 * ExoClock entry that [isSamePlanet] matches. A paired ExoClock entry fills its missing host fields
 * and depth from its twin, and takes the twin's proper motion when it has none of its own. NASA
 * entries without a twin pass through unchanged.
 */
fun mergePlanets(file: TransitElementsFile): List<ElementsRecord> {
    val exoclock = file.findSection(source = "ExoClock")
    val nea = file.findSection(source = "NASA Exoplanet Archive")
    val exoclockPlanets = exoclock?.planets.orEmpty()
    val byCode = HashMap<String, PlanetElements>()
    // When an ExoClock code repeats, the first entry keeps the code slot.
    exoclockPlanets.forEach { byCode.putIfAbsent(it.planetCode, it) }
    // The maps are keyed by identity, so entries with equal field values stay distinct.
    val byNea = IdentityHashMap<PlanetElements, PlanetElements>()
    val byExoclock = IdentityHashMap<PlanetElements, PlanetElements>()
    nea?.planets?.forEach { neaEntry ->
        val twin = byCode[neaEntry.planetCode]
            ?: exoclockPlanets.firstOrNull { isSamePlanet(it, neaEntry) }
        if (twin != null) {
            byNea[neaEntry] = twin
            // Several NASA entries can match one ExoClock entry. Only the first supplies its
            // fields, but all are marked as paired and none passes through.
            byExoclock.putIfAbsent(twin, neaEntry)
        }
    }
    val result = linkedMapOf<String, ElementsRecord>()
    exoclockPlanets.forEach { exoclockEntry ->
        val neaTwin = byExoclock[exoclockEntry]
        // Proper motion is copied only as a complete pair, never one component from each source.
        val fillPm = exoclockEntry.pmRaMasYr == null && exoclockEntry.pmDecMasYr == null &&
            neaTwin?.pmRaMasYr != null && neaTwin.pmDecMasYr != null
        val hostVMag = exoclockEntry.hostVMag ?: neaTwin?.hostVMag
        val depthMmag = exoclockEntry.depthMmag ?: neaTwin?.depthMmag
        val hostName = exoclockEntry.hostName ?: neaTwin?.hostName
        val pmRa = if (fillPm) neaTwin!!.pmRaMasYr else exoclockEntry.pmRaMasYr
        val pmDec = if (fillPm) neaTwin!!.pmDecMasYr else exoclockEntry.pmDecMasYr
        val merged = exoclockEntry.copy(
            hostName = hostName,
            hostVMag = hostVMag,
            depthMmag = depthMmag,
            pmRaMasYr = pmRa,
            pmDecMasYr = pmDec,
        )
        // exoclock is non-null here because exoclockPlanets is empty when it is null. On a
        // repeated code, the first merged entry is kept.
        result.putIfAbsent(exoclockEntry.planetCode, ElementsRecord(merged, exoclock!!.source, exoclock.fetchedAtUtc))
    }
    nea?.planets?.forEach { neaEntry ->
        if (neaEntry !in byNea) {
            // An ExoClock record already holding the code wins over an unpaired NASA entry with
            // the same code.
            result.putIfAbsent(neaEntry.planetCode, ElementsRecord(neaEntry, nea.source, nea.fetchedAtUtc))
        }
    }
    return result.entries.sortedBy { it.key }.map { it.value }
}
