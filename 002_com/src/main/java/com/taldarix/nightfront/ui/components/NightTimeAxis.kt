package com.taldarix.nightfront.ui.components

import kotlin.ranges.LongRange

/**
 * Continuous horizontal axis over concatenated disjoint night ranges.
 *
 * Built from a list of `[nightStart, nightEnd]` ranges that are concatenated end-to-end, so that
 * fractional axis coordinates map back to epoch seconds without gaps between nights.
 */
public data class NightTimeAxis(
    public val nights: List<LongRange>,
    public val nightDurations: List<Float>,
    /** Sum of durations for [0, i). */
    public val nightOffsets: List<Float>,
    public val totalNightSec: Float,
) {
  /** Continuous wall-clock seconds → fractional axis coordinate in [0, 1]. */
  public fun fractionAt(epochSec: Long): Float {
    for (i in nights.indices) {
      val range = nights[i]
      // Nights are sorted, so the first one ending at or after epochSec holds it; a time in a gap
      // clamps to that night's start. With [0,100] and [200,300], 150 gives 100/200 = 0.5.
      if (epochSec <= range.last) {
        val clamped = epochSec.coerceAtLeast(range.first)
        return (nightOffsets[i] + (clamped - range.first)) / totalNightSec
      }
    }
    // Times after the last night, and any time when there are no nights, map to 1.
    return 1f
  }

  /** Continuous fractional axis coordinate → wall-clock seconds (inverse of [fractionAt]). */
  public fun timeAtFraction(fraction: Float): Long {
    if (nights.isEmpty()) return 0L
    val pos = fraction.coerceIn(0f, 1f) * totalNightSec
    for (i in nights.indices) {
      if (pos < nightOffsets[i] + nightDurations[i] || i == nights.lastIndex) {
        val nightPos = (pos - nightOffsets[i]).coerceIn(0f, nightDurations[i])
        return nights[i].first + nightPos.toLong()
      }
    }
    return nights.last().last
  }

  public companion object {
    /**
     * Construct from a list of night ranges. Sorts by start time so callers can hand over an
     * unordered list. Caller must guarantee the ranges are disjoint — overlapping or nested
     * ranges will produce inconsistent fraction/time mappings.
     */
    public fun fromNights(nightRanges: List<LongRange>): NightTimeAxis {
      val sorted = nightRanges.sortedBy { it.first }
      val durations = sorted.map { (it.last - it.first).toFloat() }
      // A floor of 1 avoids dividing by zero for an empty list or zero-length ranges.
      val total = durations.sum().coerceAtLeast(1f)
      // dropLast removes the grand total so offsets line up with durations: [100, 100] becomes [0,
      // 100].
      val offsets = durations.runningFold(0f) { acc, d -> acc + d }.dropLast(1)
      return NightTimeAxis(sorted, durations, offsets, total)
    }
  }
}
