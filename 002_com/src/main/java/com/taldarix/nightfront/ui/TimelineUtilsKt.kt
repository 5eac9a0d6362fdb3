package com.taldarix.nightfront.ui

import com.taldarix.nightfront.planning.ObservationPlan
import com.taldarix.nightfront.planning.ObservingProgram
import com.taldarix.nightfront.planning.Visibility

/**
 * Maps a [Visibility] (why a slot is left unfilled) to the segment kind drawn for it.
 */
fun Visibility.toSegmentKind(): SegmentKind = when (this) {
    Visibility.ALTITUDE -> SegmentKind.ALTITUDE_GAP
    Visibility.MOON -> SegmentKind.MOON_GAP
    Visibility.MIXED -> SegmentKind.MIXED_GAP
    Visibility.NOTHING_ACTIVE -> SegmentKind.NOTHING_ACTIVE
    // SWITCHED_OFF is drawn the same as NOTHING_ACTIVE.
    Visibility.SWITCHED_OFF -> SegmentKind.NOTHING_ACTIVE
}

/**
 * First of [AnalysisState.listings] whose contact key is one of [plan]'s, or null.
 */
fun findCandidate(state: AnalysisState, plan: ObservationPlan): ListingBuilder? {
    // Null keys are dropped. With no keys left, the result is null.
    val keys = plan.objectNames.filterNotNull().toSet()
    return state.bookings().firstOrNull { keys.contains(it.contact) }
}

/** Display name for [plan], looked up through its first matching listing. */
fun labelFor(state: AnalysisState, plan: ObservationPlan): String =
    findCandidate(state, plan)?.let { it.checkOut ?: it.name } ?: plan.title

/** Jump to [plan]'s row when the program has an allocation for that very plan, else null. */
fun jumpTarget(program: ObservingProgram, plan: ObservationPlan): RecommenderJump? {
    // Identity match, so a distinct but equal plan is not counted as allocated.
    val allocated = program.feasibleNights.any { it === plan }
    return if (allocated) RecommenderJump(plan.index) else null
}

/** Flash for [jump]'s row, with a token one past [previous]'s. */
fun nextFlash(previous: RecommenderFlash?, jump: RecommenderJump): RecommenderFlash =
    RecommenderFlash(jump.rowIdx, (previous?.token ?: 0L) + 1L)

/**
 * Steps of the flash animation; the leading fade-out is left out when
 * [currentAlpha] is already near zero.
 */
fun flashSteps(currentAlpha: Float): List<FlashStep> = buildList {
    // The 140 ms fade-out is used only if the row is still visibly lit.
    if (currentAlpha > 0.05f) {
        add(FlashStep(0.0f, 140))
    }
    // A full flash lasts 140 + 90 + 1000 + 420 = 1650 ms, or 1510 ms without the fade-out.
    add(FlashStep(1.0f, 90))
    add(FlashStep(1.0f, 1000))
    add(FlashStep(0.0f, 420))
}

/** Total length of a full flash. */
fun flashDurationMs(): Int = flashSteps(1.0f).sumOf { it.millis }
