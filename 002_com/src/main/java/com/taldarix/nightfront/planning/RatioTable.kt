package com.taldarix.nightfront.planning

import com.taldarix.nightfront.astro.NightWindowFinder
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.OptimizationCriteria
import java.time.LocalDate

/**
 * Per target, each usable night's observable hours relative to the target's best
 * sampled night.
 */
class RatioTable private constructor(
    private val ratios: Array<DoubleArray?>,
    private val peakDates: Array<LocalDate?>,
) {
    /** Targets without a computed ratio return 1.0. */
    fun ratioAt(targetIndex: Int, usableNightIndex: Int): Double =
        ratios[targetIndex]?.get(usableNightIndex) ?: 1.0

    /** Whether a real observability ratio was computed for the target. */
    fun hasRatio(targetIndex: Int): Boolean = ratios[targetIndex] != null

    /** The target's best sampled night within a year of the first night. */
    fun peakDateAt(targetIndex: Int): LocalDate? = peakDates[targetIndex]

    companion object {
        /**
         * Every target reads ratio 1.0 with no peak date.
         */
        fun newEmpty(size: Int): RatioTable = RatioTable(arrayOfNulls(size), arrayOfNulls(size))

        /**
         * Scans each candidate, non-moving target's observable hours over one year from the
         * first night in 3-day steps, read off via [NightWindowFinder.observableHours]. The
         * ratio for each usable night is its observable hours over the best sampled value,
         * clamped to 0..1. A target observable on none of the sampled nights keeps no ratio.
         */
        fun build(context: RecommenderContext): RatioTable {
            val session = context.session
            val targetCount = session.targets.size
            val ratios = arrayOfNulls<DoubleArray>(targetCount)
            val peakDates = arrayOfNulls<LocalDate>(targetCount)
            val firstNightDate = context.nights.firstOrNull()?.date
            // no nights, no ratios: ratioAt defaults to 1.0 and peakDateAt stays null.
            if (firstNightDate != null) {
                val movingIds = session.motions.mapTo(HashSet()) { it.targetId }
                // The coordinates are fixed once at the first dark range's start, or 0L if there
                // is none. Every probe date reuses them.
                val referenceEpoch = session.twilightRanges.firstOrNull()?.first ?: 0L
                val criteria = session.criteria
                for (targetIndex in 0 until targetCount) {
                    // candidate, sky-fixed targets only; moving targets keep no ratio.
                    val stableAnchor = session.targets[targetIndex].takeIf {
                        context.roleOf(it) == TargetRole.CANDIDATE &&
                            (it.targetId == null || it.targetId !in movingIds)
                    } ?: continue
                    val stableRa = session.schedule.raDegAt(stableAnchor, referenceEpoch)
                    val stableDec = session.schedule.decDegAt(stableAnchor, referenceEpoch)
                    var bestHours = 0.0
                    var bestStep = 0
                    // coarse 3-day scan over one year
                    for (dayOffset in 0 until 365 step 3) {
                        val probeDate = firstNightDate.plusDays(dayOffset.toLong())
                        val hours = scoreAt(
                            stableRa, stableDec, session, criteria, probeDate,
                        )
                        // The strict > means the earliest offset wins among equal hours.
                        if (hours > bestHours) { bestHours = hours; bestStep = dayOffset }
                    }
                    // No probe saw the target, so it gets no vector. ratioAt then returns 1.0 and
                    // hasRatio returns false.
                    if (bestHours <= 0.0) continue // unobservable: defaulted target
                    // one ratio per usable night
                    val vector = DoubleArray(context.usableNights.size)
                    for (slot in vector.indices) {
                        val hours = scoreAt(
                            stableRa, stableDec, session, criteria,
                            context.usableNights[slot].date,
                        )
                        // A usable night can beat the sampled best, either between probes or past
                        // the year. For example, 5.2 h against a best of 5.0 h is capped to 1.0,
                        // while 2.5 h gives 0.5.
                        vector[slot] = (hours / bestHours).coerceIn(0.0, 1.0)
                    }
                    ratios[targetIndex] = vector
                    peakDates[targetIndex] = firstNightDate.plusDays(bestStep.toLong())
                }
            }
            return RatioTable(ratios, peakDates)
        }

        private fun scoreAt(
            stableRa: Double,
            stableDec: Double,
            session: ImagingSession,
            criteria: OptimizationCriteria,
            probeDate: LocalDate,
        ): Double = NightWindowFinder.observableHours(
            stableRa, stableDec, session.location,
            criteria.twilightType, criteria.minAltitudeDeg, probeDate, criteria.horizon,
        )
    }
}
