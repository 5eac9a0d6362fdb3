/*
 * Samples scheduled imaging slots one subframe at a time. Subframe 0 reuses values stored on the
 * slot. Later subframes recompute altitude, airmass or conditions at their own time, from the
 * session ephemeris or the sorted bins. Samples feed a WeightedAverage with exposure seconds as
 * weight, and each average returns null when no imaging subframe was seen.
 */
package com.taldarix.nightfront.scoring2

import com.taldarix.nightfront.astro.Airmass
import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.model.FilterPreferenceRule
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.PreferenceConditions
import com.taldarix.nightfront.model.ScheduleSlot

/**
 * Integer division truncates, so a 301 s frame starting at 1000 gives 1150.
 */
fun midpoint(startEpochSec: Long, frameSeconds: Int): Long = startEpochSec + frameSeconds / 2

/**
 * Computes the target's altitude through HorizonCalculator.altitudeOf at the frame midpoint, using
 * the schedule's position for that instant.
 */
fun scoreAt(
    slot: ScheduleSlot,
    startEpochSec: Long,
    frameSeconds: Int,
    session: ImagingSession,
): Double {
    val instant = midpoint(startEpochSec, frameSeconds)
    return HorizonCalculator.altitudeOf(
        raDegrees = session.schedule.raDegAt(slot.target, instant),
        decDegrees = session.schedule.decDegAt(slot.target, instant),
        location = session.location,
        epochSecond = instant,
    )
}

fun valueAt(slot: ScheduleSlot, index: Int, startEpochSec: Long, frameSeconds: Int, session: ImagingSession): Double =
    if (index == 0) {
        slot.altitudeDeg
    } else {
        scoreAt(slot, startEpochSec, frameSeconds, session)
    }

fun ratingAt(slot: ScheduleSlot, index: Int, startEpochSec: Long, frameSeconds: Int, session: ImagingSession): Double =
    if (index == 0) {
        slot.airmass
    } else {
        Airmass.airmass(valueAt(slot, index, startEpochSec, frameSeconds, session))
    }

/**
 * Later subframes use the bin starting at or before their start time. They fall back to the slot's
 * own conditions only when findBin returns null, which happens for an empty set of bins.
 */
fun conditionsAt(slot: ScheduleSlot, index: Int, startEpochSec: Long, bins: SortedBins): PreferenceConditions {
    if (index == 0) return slot.toConditions()
    return bins.findBin(startEpochSec)?.toConditions() ?: slot.toConditions()
}

fun averageScoreWithRules(slots: List<ScheduleSlot>, rules: List<FilterPreferenceRule>, bins: SortedBins): Double? {
    val average = WeightedAverage()

    for (slot in slots) {
        if (!slot.isImaging) continue
        val block = slot.block!!
        val filterName = block.filterPlan.filter.name
        val frameSec = block.filterPlan.exposureSeconds
        // A slot reporting zero subframes still contributes one sample. Sample times step by
        // exposure, for example 1000, 1300, 1600 for 300 s frames.
        val subframes = slot.numSubframes.coerceAtLeast(1)

        for (index in 0 until subframes) {
            val sec = slot.startEpochSec + index.toLong() * frameSec
            val conditions = conditionsAt(slot, index, sec, bins)
            // Subframes where no rule holds are skipped rather than averaged in as zero, so the
            // average covers only rule-matching time.
            if (!anySatisfied(rules, conditions)) continue

            val boost = totalQualityBoost(filterName, conditions, rules)
            average.add(boost, frameSec)
        }
    }

    return if (average.isEmpty()) null else average.average()
}

fun averageRating(slots: List<ScheduleSlot>, session: ImagingSession): Double? =
    averageSlots(slots, session) { slot, index, sec, frameSec, activeSession ->
        ratingAt(slot, index, sec, frameSec, activeSession)
    }

fun averageValue(slots: List<ScheduleSlot>, session: ImagingSession): Double? =
    averageSlots(slots, session) { slot, index, sec, frameSec, activeSession ->
        valueAt(slot, index, sec, frameSec, activeSession)
    }

/**
 * Shared loop for averageRating and averageValue. The lambda decides what is sampled at each
 * subframe start.
 */
private inline fun averageSlots(
    slots: List<ScheduleSlot>,
    session: ImagingSession,
    valueAt: (ScheduleSlot, Int, Long, Int, ImagingSession) -> Double,
): Double? {
    val average = WeightedAverage()

    for (slot in slots) {
        if (!slot.isImaging) continue
        val block = slot.block!!
        val frameSec = block.filterPlan.exposureSeconds
        val subframes = slot.numSubframes.coerceAtLeast(1)

        for (index in 0 until subframes) {
            val sec = slot.startEpochSec + index.toLong() * frameSec
            average.add(valueAt(slot, index, sec, frameSec, session), frameSec)
        }
    }

    return if (average.isEmpty()) null else average.average()
}
