package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.Reservation
import com.taldarix.nightfront.model.Target
import kotlin.math.ceil

/**
 * One thing occupying part of a time window: a [PlannedSegment] for a
 * target's planned run, or a [ReservedSegment] that blocks the span.
 */
sealed class SegmentWindow {
    /**
     * This range is compared directly with the config's epoch-second fields, so its bounds use
     * that unit.
     */
    abstract val window: LongRange

    class PlannedSegment(
        override val window: LongRange,
        val config: Reservation,
        val catalogEntry: Target,
        val label: String,
        val priority: Int,
        val exposureIds: List<Int>,
        val repeatEvery: Int?,
        val isGuided: Boolean,
        val lead: Int,
        val trail: Int,
        val gap: Int,
        val deadline: Int?,
        val retries: Int,
        /** The peak-ceiling fraction this segment was built at. */
        val fraction: Double,
        val isTransit: Boolean,
        val isMirrored: Boolean,
        val isReversed: Boolean,
        val note: String?,
        val shift: ShiftedOrbit?,
        val isEnabled: Boolean,
        val isFixed: Boolean,
        val slotId: Int?,
        val isUrgent: Boolean,
        /** Seconds subtracted from the shifted window's start; 600 when null. */
        val leadSeconds: Long?,
        val tier: Int,
    ) : SegmentWindow() {
        /** The config's defocus steps, null when absent or zero. */
        val defocusSteps: Int?
            get() = config.defocusSteps?.takeIf { it != 0 }

        /** Ten minutes past the window's start, capped at its end. */
        val earlyEnd: Long get() = minOf(window.first + 600L, window.last)

        /** The earlier of the window's start and the config's start. */
        val earliestStart: Long get() = minOf(window.first, config.startEpochSec)

        /**
         * The predicted ingress-to-egress span widened by a slack, clamped to
         * the config's start and end; null without both predictions or when
         * egress is not after ingress. The slack is twice the ephemeris
         * uncertainty when known, else derived from the baseline.
         */
        fun computeShiftedWindow(): LongRange? {
            val predictedStart = config.predictedIngressEpochSec
                ?: return null
            val predictedEnd = config.predictedEgressEpochSec ?: return null
            if (predictedEnd <= predictedStart) return null // degenerate
            val reach = config.startEpochSec
            val shipEnd = config.endEpochSec
            // An uncertainty of 90.4 s gives a slack of 181 s. Without an uncertainty, the slack
            // is the larger of two spans: the room before ingress less baseline and 600 s, and the
            // room after egress less baseline. Neither part is ever negative.
            val slack = config.ephemerisUncertaintySec?.let { ceil(2.0 * it).toLong() }
                ?: maxOf(
                    maxOf(0L, predictedStart - config.baselineSec - 600 - reach),
                    maxOf(0L, shipEnd - config.baselineSec - predictedEnd),
                )
            // If the prediction lies outside the config's start and end, clamping can produce an
            // empty range.
            return LongRange(
                start = maxOf(reach, predictedStart - slack),
                endInclusive = minOf(shipEnd, predictedEnd + slack),
            )
        }

        /** The shifted window's start less the lead, no earlier than [earliestStart]; null without it. */
        val latestStart: Long?
            get() {
                val shifted = computeShiftedWindow() ?: return null
                // For example, a shifted start of 10000 with a null lead gives 9400, raised to
                // earliestStart when that is later.
                return maxOf(earliestStart, shifted.first - (leadSeconds ?: 600L))
            }

        /** True when the shifted window's start less the lead is at or before the window's start. */
        val isWithinLead: Boolean
            get() {
                val shift = computeShiftedWindow() ?: return false
                // Unlike latestStart, this compares with the window's own start, not
                // earliestStart, and it applies no floor.
                return shift.first - (leadSeconds ?: 600L) <= window.first
            }

        val catalogName: String get() = catalogEntry.displayName
    }

    /**
     * A blocked stretch: [hostLabel] names the host, [reason] why the stretch
     * is blocked.
     */
    class ReservedSegment(
        override val window: LongRange,
        val hostLabel: String,
        val reason: String,
        val reservedStartEpochSec: Long,
    ) : SegmentWindow()
}
