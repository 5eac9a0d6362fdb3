package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.astro.OffsetSolver
import com.taldarix.nightfront.astro.StellarMotion
import com.taldarix.nightfront.astro.angularSeparation
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Matches a detection against nearby catalog stars: picks the host (photometric match
 * source), removes duplicate catalog records and selects comparison stars, counting
 * why the others were rejected.
 */
internal object DetectionClassifier {

    /** True when the motion-corrected separation between the point and the reference
     *  position is within [SEARCH_RADIUS_ARCSEC]. */
    fun isNear(
        raDeg: Double,
        decDeg: Double,
        refRaDeg: Double,
        refDecDeg: Double,
        motion: StellarMotion?,
    ): Boolean = correctedSeparation(raDeg, decDeg, refRaDeg, refDecDeg, motion) <= SEARCH_RADIUS_ARCSEC

    /**
     * Angular separation in arcsec between a point and a reference position. When [motion]
     * is valid and carries proper motion, the reference is first moved along its motion to
     * the instant of closest approach to the point, clamped to the range
     * [min(2000, epoch), max(2016, epoch)].
     */
    fun correctedSeparation(
        raDeg: Double,
        decDeg: Double,
        refRaDeg: Double,
        refDecDeg: Double,
        motion: StellarMotion?,
    ): Double {
        val validMotion =
            motion?.takeIf {
                it.isValid && (it.pmRaMasYr != 0.0 || it.pmDecMasYr != 0.0)
            }
        validMotion ?: return separationArcsec(raDeg, decDeg, refRaDeg, refDecDeg)
        // The clamp window always spans 2000 to 2016 and widens to include the catalog epoch when
        // that lies outside it.
        val tMinYear = minOf(2000.0, validMotion.epochYear)
        val tMaxYear = maxOf(2016.0, validMotion.epochYear)

        // Instant of closest approach between the point and the reference's motion track,
        // with the point projected onto the tangent plane at the reference
        // (dRa*cosDec = pmRa*dt, dDec = pmDec*dt). Clamped to the valid epoch range.
        val dRa = Math.toRadians(raDeg) - Math.toRadians(refRaDeg)
        val refDecRad = Math.toRadians(refDecDeg)
        val decRad = Math.toRadians(decDeg)
        val cosSep = sin(refDecRad) * sin(decRad) + cos(refDecRad) * cos(decRad) * cos(dRa)
        val solveInstantYear =
            if (cosSep <= 0.0) {
                validMotion.epochYear
            } else {
                // These two values are the point's tangent-plane offsets from the reference, in
                // radians, east and north.
                val cosA = cos(decRad) * sin(dRa) / cosSep
                val cosD = (cos(refDecRad) * sin(decRad) - sin(refDecRad) * cos(decRad) * cos(dRa)) / cosSep
                // Milliarcseconds to radians.
                val pmRadPerYr = validMotion.pmRaMasYr * 4.8481368110953594e-09
                val pmDecRadPerYr = validMotion.pmDecMasYr * 4.8481368110953594e-09
                val denom = pmRadPerYr * pmRadPerYr + pmDecRadPerYr * pmDecRadPerYr
                // Least-squares time along the motion track: the offset projected on the motion
                // vector, divided by the squared rate. For a point 1″ east and pmRa = 100 mas/yr
                // this is 10 yr, so epoch 2016 gives 2026, clamped to 2016.
                val deltaTYr = (cosA * pmRadPerYr + cosD * pmDecRadPerYr) / denom
                (validMotion.epochYear + deltaTYr).coerceIn(tMinYear, tMaxYear)
            }

        // Move the reference to [solveInstantYear] and measure the separation from there.
        val propagated = OffsetSolver.positionAtEpoch(refRaDeg, refDecDeg, validMotion, solveInstantYear)
        return separationArcsec(raDeg, decDeg, propagated.first, propagated.second)
    }

    /**
     * Catalog V raised by the fixed biases, or [NO_VMAG_FALLBACK] when V is missing or
     * not finite.
     */
    fun correctedMagnitude(vMag: Double?): Double =
        if (vMag != null && vMag.isFinite()) {
            // V plus 1.0, 1.0 and 0.5, so V = 12 gives 14.5. The fallback is returned unbiased.
            vMag + CENTER_BIAS + 1.0 + HALF_FLUX_BIAS
        } else {
            NO_VMAG_FALLBACK
        }

    /**
     * Picks the brightest catalog star with a V magnitude within the search radius of the
     * target as the host. Without one, falls back to [fallbackVMag] when it is finite;
     * returns null when neither is available.
     */
    fun selectBrightest(
        stars: List<CatalogStar>,
        targetRaDeg: Double,
        targetDecDeg: Double,
        fallbackVMag: Double?,
        motion: StellarMotion?,
    ): HostPhotometry? {
        val candidates =
            stars.filter { star ->
                star.vMag != null &&
                    isNear(star.raDeg, star.decDeg, targetRaDeg, targetDecDeg, motion)
            }
        // Smallest V is the brightest. On ties the earlier list entry wins. The filter above
        // guarantees vMag is non-null here.
        val best = candidates.minByOrNull { it.vMag!! }
        return when {
            // The host carries the raw catalog V, not the corrected magnitude.
            best != null -> HostPhotometry(best.vMag!!, best.bMinusV, best)

            else -> fallbackVMag?.takeIf { it.isFinite() }?.let { HostPhotometry(it, null, null) }
        }
    }

    /**
     * Drops duplicate catalog records of the same source.
     * Records within ~1″ whose valid measures (V, B−V) agree within 0.3 mag are
     * duplicates; the survivor is the record with the most valid measures, then the
     * brightest V, then the lexicographically-lower designation.
     */
    fun deduplicate(list: List<CatalogStar>): List<CatalogStar> {
        // A record absorbed into an earlier group is never a seed or a member again, so each
        // record lands in exactly one group.
        val consumed = BooleanArray(list.size)
        val kept = ArrayList<CatalogStar>(list.size)
        // The wrapping order sets priority: measure count, then V, then designation.
        val riseKey = MeasureCountComparator()
        val riseMag = MagnitudeComparator(riseKey)
        for (i in list.indices) {
            if (consumed[i]) continue
            val seed = list[i]
            val group = arrayListOf(seed)
            for (j in i + 1 until list.size) {
                if (consumed[j]) continue
                val other = list[j]
                // A cheap declination prefilter. A declination gap over 1″ already implies a
                // separation over 1″, so it drops no real match.
                if (abs(other.decDeg - seed.decDeg) > CELL_DEG) continue
                val sep = separationArcsec(seed.raDeg, seed.decDeg, other.raDeg, other.decDeg)
                if (sep > 1.0) continue
                // Groups are built against the seed only, not transitively. A record within 1″ of
                // a member but not of the seed stays separate.
                if (!matchesMeasures(seed, other)) continue
                consumed[j] = true
                group.add(other)
            }
            val survivor =
                group.minWithOrNull(KeyComparator(riseMag))!!
            kept.add(survivor)
        }
        return kept
    }

    /** Weight of the valid measures of a star: a finite V counts 2, a finite B−V counts 1. */
    private fun countValidMeasures(star: CatalogStar): Int =
        (if (star.vMag?.isFinite() == true) 2 else 0) +
            (if (star.bMinusV?.isFinite() == true) 1 else 0)

    /**
     * Two records describe the same source when every measure both carry validly agrees
     * within [DUPLICATE_MAG_TOLERANCE]. A measure valid on only one side is inconclusive
     * and never blocks.
     */
    private fun matchesMeasures(
        first: CatalogStar,
        second: CatalogStar,
    ): Boolean = magnitudesAgree(first.vMag, second.vMag) && magnitudesAgree(first.bMinusV, second.bMinusV)

    /**
     * Partitions catalog stars observed near the detection into the comparison set,
     * sorted by [matchScore], and per-reason rejection counts.
     */
    fun partition(
        stars: List<CatalogStar>,
        host: HostPhotometry,
        targetRaDeg: Double,
        targetDecDeg: Double,
        variables: List<KnownVariable>?,
        motion: StellarMotion?,
    ): ComparisonSelection {
        // Blend checks run against the deduplicated list, so duplicate records of one source do
        // not blend each other out.
        val unique = deduplicate(stars)
        // Insertion order keeps the reasons in the order they were first hit.
        val rejections = LinkedHashMap<String, Int>()
        val kept = ArrayList<CatalogStar>()
        for (star in unique) {
            val reason =
                classify(star, host, targetRaDeg, targetDecDeg, unique, variables, motion)
            if (reason == null) {
                kept.add(star)
            } else {
                rejections[reason] = (rejections[reason] ?: 0) + 1
            }
        }
        // The sort is stable, so equal scores keep the deduplicated order.
        val comparisonRef = kept.sortedWith(MatchScoreComparator(host))
        return ComparisonSelection(comparisonRef, rejections)
    }

    /** Why [star] is not a photometric comparison star, or null when it is kept. */
    fun classify(
        star: CatalogStar,
        host: HostPhotometry,
        targetRaDeg: Double,
        targetDecDeg: Double,
        unique: List<CatalogStar>,
        variables: List<KnownVariable>?,
        motion: StellarMotion?,
    ): String? =
        when {
            // A star is the host when it *is* the host source or near the target's
            // corrected host position.
            star === host.matched || isNear(star.raDeg, star.decDeg, targetRaDeg, targetDecDeg, motion) ->
                "host"

            // An unmeasured star cannot be a same-aperture comparison star.
            star.vMag?.takeIf { it.isFinite() } == null -> "no-v"

            // The no-v branch above guarantees a finite V here. Branches are tried in order and
            // the first match is the only reason counted.
            abs(star.vMag!! - host.vMag) > 1.0 -> "magnitude"

            run {
                val starColor = star.bMinusV?.takeIf { it.isFinite() }
                val hostColor = host.bMinusV?.takeIf { it.isFinite() }
                // Color rejects only when both colors are finite. A missing color never rejects.
                starColor != null && hostColor != null && abs(starColor - hostColor) > 0.5
            } -> "color"

            // Null variables never reject. The match radius is 5″.
            variables?.any {
                separationArcsec(star.raDeg, star.decDeg, it.raDeg, it.decDeg) <= 5.0
            } == true -> "variable"

            isBlended(star, star.vMag!!, unique) -> "blended"

            else -> null
        }

    /**
     * Best-match sort score: magnitude difference plus a full color difference, or a
     * fixed color-mismatch penalty when either color is missing.
     * Lower is a better photometric match.
     */
    fun matchScore(
        star: CatalogStar,
        host: HostPhotometry,
    ): Double {
        // A missing V scores infinite and sorts last.
        val magScore = abs((star.vMag ?: Double.POSITIVE_INFINITY) - host.vMag)
        val starColor = star.bMinusV?.takeIf { it.isFinite() }
        val hostColor = host.bMinusV?.takeIf { it.isFinite() }
        val colorScore =
            if (starColor != null && hostColor != null) abs(starColor - hostColor) else NO_COLOR_SCORE
        return magScore + colorScore
    }

    /** True when another star very close to [star], or one at most a magnitude fainter
     *  within a wider radius, makes the photometry unreliable. */
    private fun isBlended(
        star: CatalogStar,
        vMag: Double,
        unique: List<CatalogStar>,
    ): Boolean =
        unique.any { other ->
            other !== star &&
                abs(other.decDeg - star.decDeg) <= BLEND_PREFILTER_DEG &&
                run {
                    val s = separationArcsec(other.raDeg, other.decDeg, star.raDeg, star.decDeg)
                    val otherMag = other.vMag ?: Double.POSITIVE_INFINITY
                    // A neighbor without V counts as infinitely faint, so only the 1″ rule applies
                    // to it. Brighter neighbors also satisfy the magnitude test.
                    s <= BLEND_RADIUS_ARCSEC || (otherMag < vMag + FAINTER_STAR_STEP && s <= BLEND_CONTRAST_RADIUS_ARCSEC)
                }
        }

    private fun separationArcsec(
        ra1: Double,
        dec1: Double,
        ra2: Double,
        dec2: Double,
    ): Double = angularSeparation(ra1, dec1, ra2, dec2) * 3600.0

    /**
     * Human coordinate form: `JHHMMSS.ss±DDMMSS.s` from `raDeg`/`decDeg`.
     */
    fun formatCoordinates(
        raDeg: Double,
        decDeg: Double,
    ): String {
        // Wraps any RA into [0, 360) first, so -15° becomes 345° and then 23h.
        val raHours = ((raDeg % 360.0 + 360.0) % 360.0) / 15.0
        val raHourFloor = floor(raHours).toInt()
        val raMinutes = floor((raHours - raHourFloor) * 60.0).toInt()
        val raSeconds = ((raHours - raHourFloor) * 60.0 - raMinutes) * 60.0
        // Truncate (not round) seconds at 2 decimal places.
        val raSecondsTrunc = floor(raSeconds * 100.0) / 100.0

        // -0.0 is not below zero and prints as "+".
        val sign = if (decDeg < 0) "-" else "+"
        val absDec = abs(decDeg)
        val decDegFloor = floor(absDec).toInt()
        val decMinutes = floor((absDec - decDegFloor) * 60.0).toInt()
        val decSeconds = ((absDec - decDegFloor) * 60.0 - decMinutes) * 60.0
        val decSecondsTrunc = floor(decSeconds * 10.0) / 10.0

        // Locale.ROOT forces a '.' decimal separator. Example: raDeg 15.0 and decDeg -5.25 give
        // "J010000.00-051500.0".
        return "J%02d%02d%05.2f%s%02d%02d%04.1f".format(
            Locale.ROOT,
            raHourFloor,
            raMinutes,
            raSecondsTrunc,
            sign,
            decDegFloor,
            decMinutes,
            decSecondsTrunc,
        )
    }

    /** True when the two magnitudes agree within [DUPLICATE_MAG_TOLERANCE]; a missing
     * measure is inconclusive and agrees. */
    private fun magnitudesAgree(
        first: Double?,
        second: Double?,
    ): Boolean {
        // NaN or infinite values count as missing and agree with anything.
        val firstValue = first?.takeIf { it.isFinite() } ?: return true
        val secondValue = second?.takeIf { it.isFinite() } ?: return true
        return abs(firstValue - secondValue) <= DUPLICATE_MAG_TOLERANCE
    }

    /** More valid measures first. */
    private class MeasureCountComparator : Comparator<CatalogStar> {
        override fun compare(
            first: CatalogStar,
            second: CatalogStar,
        ): Int = countValidMeasures(second).compareTo(countValidMeasures(first))
    }

    /** Then the brighter finite V; a missing or non-finite V sorts last. */
    private class MagnitudeComparator(
        private val delegate: Comparator<CatalogStar>,
    ) : Comparator<CatalogStar> {
        override fun compare(
            first: CatalogStar,
            second: CatalogStar,
        ): Int {
            val byMeasures = delegate.compare(first, second)
            if (byMeasures != 0) return byMeasures
            val firstMag = first.vMag?.takeIf { it.isFinite() } ?: Double.POSITIVE_INFINITY
            val secondMag = second.vMag?.takeIf { it.isFinite() } ?: Double.POSITIVE_INFINITY
            return firstMag.compareTo(secondMag)
        }
    }

    /** Then the lower designation. */
    private class KeyComparator(
        private val delegate: Comparator<CatalogStar>,
    ) : Comparator<CatalogStar> {
        override fun compare(
            first: CatalogStar,
            second: CatalogStar,
        ): Int {
            val byMagnitude = delegate.compare(first, second)
            if (byMagnitude != 0) return byMagnitude
            // A case-sensitive comparison by UTF-16 code units.
            return first.designation.compareTo(second.designation)
        }
    }

    private class MatchScoreComparator(
        private val host: HostPhotometry,
    ) : Comparator<CatalogStar> {
        override fun compare(
            first: CatalogStar,
            second: CatalogStar,
        ): Int = matchScore(first, host).compareTo(matchScore(second, host))
    }

    /** Maximum distance (arcsec) between an observed candidate and a catalog host
     *  coordinate. */
    private const val SEARCH_RADIUS_ARCSEC = 5.0

    /** Tolerance for duplicate catalog records. */
    private const val DUPLICATE_MAG_TOLERANCE = 0.3

    /** Color-mismatch penalty added to the best-match score when either color is missing. */
    private const val NO_COLOR_SCORE = 0.25

    /** Neighbor within this radius blends unconditionally. */
    private const val BLEND_RADIUS_ARCSEC = 1.0

    /** A neighbor at most one magnitude fainter blends up to this wider radius. */
    private const val BLEND_CONTRAST_RADIUS_ARCSEC = 10.0
    /**
     * An exclusive bound: the neighbor must be less than vMag + 1.
     */
    private const val FAINTER_STAR_STEP = 1.0

    /** Fallback magnitude when no finite V is available. */
    private const val NO_VMAG_FALLBACK = 15.0

    /** Biases added to the catalog V in [correctedMagnitude]. */
    private const val CENTER_BIAS = 1.0
    /**
     * Equals 0.5 mag.
     */
    private const val HALF_FLUX_BIAS = 10.0 / 20.0

    /** Pre-filter: only compare stars within this many degrees of declination. */
    private const val BLEND_PREFILTER_DEG = 10.0 / 3600.0

    /** Declination window (degrees) within which duplicates are looked for. */
    private const val CELL_DEG = 1.0 / 3600.0
}
