package com.taldarix.nightfront.model

import kotlin.ranges.LongRange

/**
 * Splits a slot list into [LockRun]s: a new run starts at every slew slot and at every change
 * of target.
 */
fun groupIntoRuns(slots: List<ScheduleSlot>): List<LockRun> {
  val runs = mutableListOf<LockRun>()
  var current = mutableListOf<ScheduleSlot>()
  for (slot in slots) {
    // A slew slot always starts a new run, so it leads the next run rather than ending the
    // previous one.
    val sameTarget = slot.type != SlotType.SLEW && (current.isEmpty() || slot.target == current.last().target)
    if (!sameTarget) {
      flushRun(current, runs)
      current = mutableListOf()
    }
    current.add(slot)
  }
  flushRun(current, runs)
  return runs
}

/**
 * Produces one entry per window, in window start order: the runs of the schedule's slots
 * that start inside that window.
 */
fun buildRunsPerWindow(schedule: Schedule, windows: List<LongRange>): List<List<LockRun>> {
  val sortedWindows = windows.sortedBy { it.first }
  val sortedSlots = schedule.slots.sortedBy { it.startEpochSec }
  return sortedWindows.map { window ->
    groupIntoRuns(sortedSlots.filter { it.startEpochSec in window })
  }
}

private fun flushRun(slots: List<ScheduleSlot>, runs: MutableList<LockRun>) {
  // A buffer without an imaging slot produces no run.
  val firstImaging = slots.firstOrNull { it.isImaging } ?: return
  // The run takes its target from the first imaging slot, not from a leading slew.
  runs.add(LockRun(firstImaging.target, slots.toList(), firstImaging.startEpochSec))
}
