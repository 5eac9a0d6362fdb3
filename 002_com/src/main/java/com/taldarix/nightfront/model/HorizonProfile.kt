package com.taldarix.nightfront.model

import java.util.SortedMap
import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * An observer-local horizon profile for one location.
 *
 * It records the horizon's altitude angle at a series of compass azimuths, which [altitudeAt]
 * samples by interpolating between neighbouring points.
 */
@Serializable
data class HorizonProfile(
    val points: List<HorizonPoint>,
    /** Source path of the imported horizon file, if the profile came from a file. */
    val sourcePath: String? = null,
) {
    /** Points sorted by ascending azimuth for binary-search lookups. */
    private val sortedPoints: List<HorizonPoint> by lazy { sortedAscending() }

    /** Minimum horizon altitude in degrees, or 0° when empty. */
    val minAltitudeDeg: Double get() = points.minOfOrNull { it.altitudeDeg } ?: 0.0

    /** Maximum horizon altitude in degrees, or 0° when empty. */
    val maxAltitudeDeg: Double get() = points.maxOfOrNull { it.altitudeDeg } ?: 0.0

    /** Whether this profile is wide enough to use for visibility queries. */
    fun hasAtLeastTwoPoints(): Boolean = points.size >= 2

    /**
     * The horizon's altitude angle at the given compass azimuth, by linear interpolation between
     * the two nearest samples. Returns negative infinity for an empty profile.
     */
    fun altitudeAt(azimuthDeg: Double): Double {
        val sorted = sortedPoints
        if (sorted.isEmpty()) return Double.NEGATIVE_INFINITY
        // Azimuths outside 0..359 are reduced into one turn before lookup, so -10° and 350° find
        // the same neighbours.
        val azimuth = if (azimuthDeg < 0.0 || azimuthDeg > 359.0) positiveMod(azimuthDeg, 360.0) else azimuthDeg
        val index = sorted.binarySearchBy(azimuth) { it.azimuthDeg }
        if (index >= 0) return sorted[index].altitudeDeg

        // binarySearchBy returns -(insertion point) - 1 on a miss, so right is the index of the
        // first sample with a larger azimuth.
        val right = -index - 1
        return when (right) {
            0 -> sorted.first().altitudeDeg
            sorted.size -> sorted.last().altitudeDeg
            else -> {
                val leftPoint = sorted[right - 1]
                val rightPoint = sorted[right]
                val span = rightPoint.azimuthDeg - leftPoint.azimuthDeg
                // Guards the division when two points share an azimuth.
                if (span <= 0.0) {
                    leftPoint.altitudeDeg
                } else {
                    // Example: samples 10°→2° and 20°→6°, azimuth 15° gives fraction 0.5 and
                    // altitude 4°.
                    val fraction = (azimuth - leftPoint.azimuthDeg) / span
                    leftPoint.altitudeDeg + fraction * (rightPoint.altitudeDeg - leftPoint.altitudeDeg)
                }
            }
        }
    }

    private fun sortedAscending(): List<HorizonPoint> =
        if (isSortedByAzimuth(points)) points else points.sortedBy { it.azimuthDeg }

    companion object {
        /**
         * Parse a horizon file (.txt) into a profile. Blank lines and lines starting with "#" are
         * skipped; tabs, spaces, commas and semicolons are accepted as separators, and only lines
         * with exactly two finite numbers (azimuth, altitude) are used.
         *
         * @throws IllegalArgumentException when fewer than two valid points are present.
         */
        fun parse(text: String, sourcePath: String?): HorizonProfile {
            // A sorted map keeps keys ascending, and a repeated azimuth keeps the altitude from
            // its last line.
            val parsed = sortedMapOf<Double, Double>()

            text.lineSequence().forEach { rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty()) return@forEach
                if (line.startsWith("#")) return@forEach

                val separators = charArrayOf('\t', ' ', ',', ';')
                // Runs of separators such as ", " leave empty fields, which must not count toward
                // the two fields.
                val fields = line.split(*separators).filter { it.isNotEmpty() }
                if (fields.size != 2) return@forEach

                val azimuth = fields[0].toDoubleOrNull()
                val altitude = fields[1].toDoubleOrNull()
                if (azimuth != null && altitude != null &&
                    abs(azimuth) <= Double.MAX_VALUE && abs(altitude) <= Double.MAX_VALUE
                ) {
                    parsed[azimuth] = altitude
                }
            }

            addWrapAroundEntries(parsed)

            return HorizonProfile(parsed.map { (azimuth, altitude) ->
                HorizonPoint(azimuth, altitude)
            }, sourcePath)
        }

        /** Ensures both 0° and 360° are present so lookups wrap across the north seam. */
        private fun addWrapAroundEntries(profile: SortedMap<Double, Double>) {
            // Counted before the seam entries are added, so the file itself must supply two
            // distinct azimuths.
            require(profile.size >= 2) { "Horizon file does not contain enough entries or is invalid — found ${profile.size} point(s), at least 2 are required." }

            val hasZeroEntry = profile.containsKey(0.0)
            val has360Entry = profile.containsKey(360.0)
            if (!hasZeroEntry && !has360Entry) {
                // The !! calls cannot fail because the map holds at least two keys here.
                val lowestMagnitudeAzimuth = profile.keys.minByOrNull { abs(it) }!!
                val highestMagnitudeAzimuth = profile.keys.maxByOrNull { abs(it) }!!
                // Uses the sample nearer the seam. Example: samples at 5° and 350°, 360 - 350 = 10
                // is not below 5, so 5°'s altitude fills both ends.
                val wrapSourceAzimuth = if (360.0 - highestMagnitudeAzimuth < lowestMagnitudeAzimuth) {
                    highestMagnitudeAzimuth
                } else {
                    lowestMagnitudeAzimuth
                }
                val wrapAltitude = profile.getValue(wrapSourceAzimuth)
                profile[0.0] = wrapAltitude
                profile[360.0] = wrapAltitude
            } else if (!hasZeroEntry) {
                // Copying the existing end keeps 0° and 360° equal, so the seam has no step.
                profile[0.0] = profile.getValue(360.0)
            } else if (!has360Entry) {
                profile[360.0] = profile.getValue(0.0)
            }
        }
    }
}
