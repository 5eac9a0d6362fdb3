package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.scheduler.FilterFeasibility
import com.taldarix.nightfront.scheduler.NightFilterFeasibility
import com.taldarix.nightfront.scheduler.SkipReason
import com.taldarix.nightfront.scheduler.TargetFeasibility

private fun statusLabel(reason: SkipReason): String = when (reason) {
    SkipReason.NONE -> "✓"
    SkipReason.ALTITUDE -> "alt"
    SkipReason.MOON -> "moon"
    SkipReason.ALTITUDE_AND_MOON -> "alt+moon"
    SkipReason.NO_DEMAND -> "done"
    SkipReason.OUTSIDE_WINDOW -> "window"
    SkipReason.SWITCHED_OFF -> "off"
}

/**
 * nightIdx is zero-based, so index 0 prints as "N1".
 */
private fun describeNight(n: NightFilterFeasibility): CharSequence = "N${n.nightIdx + 1} ${statusLabel(n.reason)}"

/**
 * One-line summary of a filter's status across its nights. When every night has
 * the same status, just that short label; otherwise each night's number and label
 * ("moon" / "alt+moon" / "alt" / "done" / …).
 */
fun summarizeFilters(filter: FilterFeasibility): String {
    if (filter.nights.isEmpty()) return "—"
    // Collapsing on labels means three moon nights give "moon", while moon then none gives "N1
    // moon · N2 ✓".
    val labels = filter.nights.map { statusLabel(it.reason) }.distinct()
    return if (labels.size == 1) {
        labels.single()
    } else {
        filter.nights.joinToString(" · ") { describeNight(it) }
    }
}

/**
 * A plain-English clause explaining why a filter is blocked on its nights without
 * feasible bins. Returns null when no night is blocked or the dominant status needs
 * no explanation.
 */
fun describeFilterBlock(filter: FilterFeasibility): String? {
    val blocked = filter.nights.filter { it.feasibleBins == 0 }
    if (blocked.isEmpty()) return null
    return when (filter.dominantStatus()) {
        SkipReason.NONE -> null
        // This cannot throw on an empty list, because the early return above leaves at least one
        // blocked night.
        SkipReason.ALTITUDE -> "peaks %.0f°".format(blocked.maxOf { it.peakAltitudeDeg })
        SkipReason.MOON, SkipReason.ALTITUDE_AND_MOON -> {
            // Picks the blocked night with the largest best-minus-required margin, e.g. 40°/50°
            // (−10) over 20°/50° (−30). An infinite requirement scores negative infinity, so such
            // a night is chosen only when no blocked night has a finite one.
            val worst = blocked.maxByOrNull { it.bestSeparationDeg - it.requiredSeparationDeg }
                ?: return null
            if (worst.requiredSeparationDeg.isInfinite()) "moon too bright for any separation"
            else "moon %.0f°/%.0f°".format(worst.bestSeparationDeg, worst.requiredSeparationDeg)
        }
        SkipReason.NO_DEMAND -> "nothing remaining"
        SkipReason.OUTSIDE_WINDOW -> "outside its date window"
        SkipReason.SWITCHED_OFF -> "switched off for planning"
    }
}

/**
 * The "never has a long enough run" clause for [target], or null when it does.
 */
fun describeNoLongRun(target: TargetFeasibility): String? {
    if (target.isFeasibleLongEnough()) return null
    return "never has ${target.target.minimumImagingTimeMinutes} uninterrupted minutes " +
        "(best run: ${target.maxUninterruptedFeasibleSec / 60} min) — loses out at " +
        "every fresh lock to targets that do"
}

/**
 * Block reasons for a target, grouping filters that fail identically.
 */
fun describeTargetFilters(target: TargetFeasibility, withNoLongRun: Boolean = false): String {
    val noRun = if (withNoLongRun) describeNoLongRun(target) else null
    val name = target.target.displayName
    val blocked = target.filters.filter { it.hasNoSlots() || it.hasUnfilledNight() }
    if (blocked.isEmpty()) {
        return if (noRun != null) "$name — $noRun" else "$name — all filters available"
    }
    // Filters share a group only when status, block clause and per-night summary all match.
    val parts = blocked.groupBy {
        "${it.dominantStatus()}|${describeFilterBlock(it)}|${summarizeFilters(it)}"
    }.map { (_, group) ->
        val filters = group.joinToString("/") { it.filterPlan.filter.name }
        // Every filter in the group has the same block clause, so the first one stands for all of
        // them; "blocked" covers a null clause.
        val block = describeFilterBlock(group.first()) ?: "blocked"
        val units = summarizeFilters(group.first())
        // The per-night summary is appended only for groups with an unfilled night.
        val deficit = if (group.first().hasUnfilledNight()) " ($units)" else ""
        "$filters $block$deficit"
    }
    // The long-run clause always comes after the filter groups.
    val all = if (noRun != null) parts + noRun else parts
    return "$name — ${all.joinToString("; ")}"
}

/** "targets have" / "target has" for grammatical agreement with [count]. */
private fun targetVerb(count: Int): String = if (count == 1) "target has" else "targets have"

private fun neverLongEnoughRun(count: Int): String =
    if (count == 1) "1 target never gets a long enough unbroken stretch"
    else "$count targets never get a long enough unbroken stretch"

/**
 * A one-sentence summary of target feasibility. [noSlots] is the number of targets
 * with no feasible time at all; [unfilledFilters] is the number of targets with
 * filters blocked on some nights; [neverLongEnough] is the number of targets that
 * never get a long enough unbroken stretch.
 */
fun describeImagingCounts(
    noSlots: Int,
    unfilledFilters: Int,
    total: Int,
    neverLongEnough: Int = 0,
): String {
    // Suffix naming the targets without a long enough run, when there are any.
    val tail = if (neverLongEnough > 0) "; ${neverLongEnoughRun(neverLongEnough)}." else "."
    // An empty target list wins over any nonzero counts.
    if (total == 0) return "No targets to check."
    if (noSlots == 0 && unfilledFilters == 0 && neverLongEnough == 0) {
        return if (total == 1) "The only target is imageable on every night."
        else "All $total targets are imageable on every night."
    }
    // Only neverLongEnough is nonzero here, e.g. "2 targets never get a long enough unbroken
    // stretch of 5."
    if (noSlots == 0 && unfilledFilters == 0) {
        return "${neverLongEnoughRun(neverLongEnough)} of $total."
    }
    if (noSlots == 0) {
        return "$unfilledFilters of $total ${targetVerb(unfilledFilters)} filters " +
            "blocked on some nights$tail"
    }
    if (unfilledFilters == 0) {
        return "$noSlots of $total ${targetVerb(noSlots)} no feasible time at all$tail"
    }
    // The "more" wording counts these as separate targets: 2 and 1 of 6 read "2 of 6 targets have
    // no feasible time; 1 more is partly blocked."
    val more = if (unfilledFilters == 1) "1 more is" else "$unfilledFilters more are"
    return "$noSlots of $total ${targetVerb(noSlots)} no feasible time; " +
        "$more partly blocked$tail"
}
