package com.taldarix.nightfront.model

/**
 * Partitions the slots of one pass into [LockRun]s, in slot order: a run ends where the target
 * changes or a slew slot comes up, and a run that holds no imaging slot is dropped.
 */
fun splitBySlew(slots: List<ScheduleSlot>): List<LockRun> {
    val runs = mutableListOf<LockRun>()
    var group = mutableListOf<ScheduleSlot>()
    for (slot in slots) {
        // A slew slot always opens a new run as its first slot; a target change opens one only
        // when the current group already holds a slot.
        val startsNewRun = slot.type == SlotType.SLEW || (group.isNotEmpty() && slot.target != group.last().target)
        if (startsNewRun) group = flushGroup(group, runs)
        group.add(slot)
    }
    flushGroup(group, runs)
    return runs
}

/**
 * Groups `slots` by which of [ranges] each slot's **start** falls in, with the ranges taken in
 * order of their first value; each group is then partitioned by [splitBySlew]. The slot pool is
 * sorted by start time first, so every group keeps that order.
 */
fun Schedule.groupByRanges(ranges: List<LongRange>): List<List<LockRun>> {
    val pool = slots.sortedBy { it.startEpochSec }
    // LongRange includes both ends, so a slot in overlapping ranges lands in each group, and a
    // slot in no range in none.
    return ranges.sortedBy { it.first }.map { range ->
        splitBySlew(pool.filter { it.startEpochSec in range })
    }
}

/**
 * Adds a run for [group] if it holds an imaging slot, taking the target and start of its first
 * imaging slot, and returns a fresh empty group either way.
 */
private fun flushGroup(group: MutableList<ScheduleSlot>, runs: MutableList<LockRun>): MutableList<ScheduleSlot> {
    // The anchor is the first imaging slot's start, not the group's, because a slew slot may lead
    // the group.
    group.firstOrNull { it.isImaging }
        ?.let { runs += LockRun(it.target, group.toList(), firstImagingEpochSec = it.startEpochSec) }
    return mutableListOf()
}
