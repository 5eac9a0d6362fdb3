/*
 * Turns an ObservingProgram into chart rows whose times are seconds after local noon of each
 * night's start date. The factory from works out each night's noon origin and a lookup from night
 * and slot to pinned band. It then merges runs of matching gap slots into segments that lie over
 * one covered background per night. hourLabels, statusAt and gapRanges all answer in those same
 * row-relative seconds, so their results share one axis with the segments.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.planning.NightSchedule
import com.taldarix.nightfront.planning.ObservationPlan
import com.taldarix.nightfront.planning.ObservingProgram
import java.time.LocalTime
import java.time.ZoneId

/**
 * Chart model for an [ObservingProgram]: one [Night] row per night, with times in
 * seconds relative to local noon of that night's start date.
 */
class Timeline private constructor(
    private val schedule: ObservingProgram,
    private val originSec: LongArray,
    val rows: List<Night>,
    val startSeconds: Long,
    val endSeconds: Long,
) {

    fun hourLabels(): List<Pair<Long, String>> {
        // Rounds up to the first whole hour at or after startSeconds, so startSeconds 25200 gives
        // hour 7, labelled 19:00.
        val first = (startSeconds + 3599).floorDiv(3600L)
        val last = endSeconds.floorDiv(3600L)
        // offset 0 is local noon, hence the +12 for the clock hour
        return (first..last).map { h ->
            (h * 3600) to "%02d:00".format((12 + h).mod(24L))
        }
    }

    /**
     * Band id of the last segment of row [rowIndex] that has a band and contains
     * [timeSec], or null.
     */
    fun statusAt(rowIndex: Int, timeSec: Double): Int? {
        val row = rows.getOrNull(rowIndex) ?: return null
        // The covered background has no band and is skipped, so only gap or underloaded segments
        // can answer, and the later one in the list wins.
        return row.segments.lastOrNull { it.targetIndex != null && it.containsTime(timeSec) }?.targetIndex
    }

    /**
     * Runs of slots, per row, in which [plan] has weight while the night has a gap
     * or a fallback above 1.
     */
    fun gapRanges(plan: ObservationPlan): List<GapRange> {
        val result = ArrayList<GapRange>()
        for ((row, night) in schedule.nights.withIndex()) {
            var runStart = -1
            val count = night.slotCount
            // one step past the last slot so that an open run is closed
            for (slot in 0..count) {
                // The slot < slotCount check keeps the extra closing step from reading past the
                // night.
                val inRun = slot < night.slotCount && plan.weightAt(row, slot) > 1e-9 &&
                    (night.gapAt(slot) != null || night.fallback(slot) > 1.0)
                if (inRun && runStart < 0) {
                    runStart = slot
                }
                if (!inRun && runStart >= 0) {
                    // The run ends at slot - 1 because the current slot is the first one outside
                    // it.
                    result += GapRange(
                        row,
                        toRowTime(row, night.timeOf(runStart)),
                        toRowTime(row, slotEnd(row, slot - 1)),
                    )
                    runStart = -1
                }
            }
        }
        return result
    }

    /**
     * Subtracts the noon origin of that night's start date, so rows from different dates line up
     * on one axis.
     */
    private fun toRowTime(row: Int, sec: Long): Long = sec - originSec[row]

    private fun slotEnd(row: Int, slot: Int): Long {
        val night = schedule.nights[row]
        // Clamped so the last slot never reaches past the end of the night's window.
        return (night.timeOf(slot) + night.step).coerceAtMost(night.window.last)
    }

    companion object {
        fun from(schedule: ObservingProgram, zone: ZoneId): Timeline {
            val origin = LongArray(schedule.nights.size) { i ->
                schedule.nights[i].startDate.atTime(LocalTime.NOON)
                    .atZone(zone).toEpochSecond()
            }
            // key = nightIndex << 32 | slotIndex
            val pinnedBySlot = HashMap<Long, Int>()
            for (band in schedule.pinnedBands) {
                for (span in band.spans) {
                    for (slot in span.firstSlot..span.lastSlot) {
                        // When two bands pin the same slot, the band iterated later overwrites the
                        // earlier one.
                        pinnedBySlot[(span.index.toLong() shl 32) or slot.toLong()] = band.id
                    }
                }
            }
            val nightRows = schedule.nights.mapIndexed { ai, night ->
                val o = origin[ai]
                val segments = mutableListOf<Segment>()
                // This background spans the whole window, and gap segments added below are drawn
                // over it.
                segments += Segment(
                    startSec = night.window.first - o,
                    endSec = night.window.last - o,
                    state = SegmentKind.COVERED, spanFraction = 1.0f,
                    partial = false, targetIndex = null,
                )
                var t = 0
                while (t < night.slotCount) {
                    val gap = night.gapAt(t)
                    if (gap != null) {
                        val flag = night.flagged(t)
                        val pinned = pinnedBySlot[(ai.toLong() shl 32) or t.toLong()]
                        var t2 = t
                        // Grows the run while the gap kind, the flag and the pinned band all stay
                        // the same, so slots 3 to 5 with one gap and no pin become a single
                        // segment from timeOf(3) to the end of slot 5.
                        while (t2 + 1 < night.slotCount && night.gapAt(t2 + 1) == gap
                            && night.flagged(t2 + 1) == flag
                            && pinnedBySlot[(ai.toLong() shl 32) or (t2 + 1L)] == pinned
                        ) t2++
                        segments += Segment(
                            startSec = night.timeOf(t) - o,
                            endSec = clampedEnd(night, o, t2),
                            state = gap.toSegmentKind(),
                            spanFraction = 1.0f, partial = flag, targetIndex = pinned,
                        )
                        t = t2 + 1
                    } else {
                        val frac = night.fallback(t)
                        if (frac > 1.0) {
                            // The length is at least 1 so that the division below can never be by
                            // zero.
                            val len = (clampedEnd(night, o, t) - (night.timeOf(t) - o)).coerceAtLeast(1)
                            // Opacity runs from 0.45 to 1: a fallback of 150 over 600 seconds
                            // gives 0.45 + 0.55 × 0.25 = 0.5875, and anything at or above the slot
                            // length gives 1.
                            val d = 0.45f + 0.55f * ((frac / len).toFloat().coerceIn(0f, 1f))
                            segments += Segment(
                                startSec = night.timeOf(t) - o,
                                endSec = clampedEnd(night, o, t),
                                state = SegmentKind.UNDERLOADED, spanFraction = d,
                                partial = night.flagged(t),
                                targetIndex = pinnedBySlot[(ai.toLong() shl 32) or t.toLong()],
                            )
                        }
                        t++
                    }
                }
                Night(ai, night.startDate, night.window.first - o, night.window.last - o, segments)
            }
            // With no nights the axis falls back to a span from 0 to 3600.
            val rawStart = nightRows.minOfOrNull { it.darkStartOffsetSec } ?: 0L
            val rawEnd = nightRows.maxOfOrNull { it.darkEndOffsetSec } ?: 3600L
            val start = rawStart.floorDiv(3600L) * 3600
            // Rounds the end up to a whole hour: 37800 becomes 36000 + 3600 = 39600, and an exact
            // hour stays unchanged.
            val end = rawEnd.floorDiv(3600L).let { (it * 3600) + if (rawEnd % 3600L != 0L) 3600L else 0L }
            return Timeline(schedule, origin, nightRows, start, end)
        }

        private fun clampedEnd(night: NightSchedule, o: Long, t: Int): Long =
            (night.timeOf(t) + night.step).coerceAtMost(night.window.last) - o
    }
}
