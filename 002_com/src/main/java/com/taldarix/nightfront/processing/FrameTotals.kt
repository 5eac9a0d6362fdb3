package com.taldarix.nightfront.processing

/**
 * Total integration time for a filter block.
 *
 * If any row for the filter has the [ProcessingOutcome.UNKNOWN] outcome the total is null,
 * even if other rows carry exposures. When usable rows are INTEGRATED_UNCONFIRMED, the
 * total is the uniform exposure × declared sub count.
 */
object FrameTotals {

    fun totalExposure(frames: List<FrameVerdict>, fallbackExpectedTotalSec: Double?,
                      filterSubCount: Int?): Double? {
        // A positive, finite fallback is returned before any frame is checked, so it wins even
        // over UNKNOWN rows.
        if (fallbackExpectedTotalSec != null && fallbackExpectedTotalSec.isFinite() &&
            fallbackExpectedTotalSec > 0) return fallbackExpectedTotalSec
        // Any unknown-outcome row makes the total null.
        if (frames.any { it.parseOutcome() == ProcessingOutcome.UNKNOWN }) return null
        val usable = frames.filter { it.parseOutcome() in ProcessingOutcome.reachedAMaster }
        if (usable.isEmpty()) return null
        val exposures = usable.map { it.exposureSec }
        // One usable row without a positive, finite exposure voids the whole total instead of
        // being skipped.
        if (exposures.any { it == null || !it.isFinite() || it <= 0.0 }) return null
        val known = exposures.filterNotNull()
        // No INTEGRATED_UNCONFIRMED usable rows: summing suffices.
        if (usable.none { it.parseOutcome() == ProcessingOutcome.INTEGRATED_UNCONFIRMED }) {
            // Example: usable exposures of 300, 300 and 120 seconds sum to 720.
            return known.sum()
        }
        // Some usable rows are unconfirmed: total only when the block has one uniform
        // exposure and a declared count within range.
        val uniform = known.distinct().singleOrNull() ?: return null
        val count = filterSubCount ?: return null
        // A declared count above the number of usable rows is rejected, not capped.
        if (count < 1 || count > usable.size) return null
        return uniform * count
    }

    /**
     * Total exposure of the frames in [subNames]; null when there are none or any frame
     * lacks a positive, finite exposure.
     */
    fun totalOfSubs(subNames: FilterBlock?): Double? {
        // A null block and an empty frame list both give null, never zero.
        val frames = subNames?.frames ?: return null
        if (frames.isEmpty()) return null
        val exposures = frames.map { it.exposureSec }
        if (exposures.any { it == null || !it.isFinite() || it <= 0.0 }) return null
        return exposures.filterNotNull().sum()
    }
}
