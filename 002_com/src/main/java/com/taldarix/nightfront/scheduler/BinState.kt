package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.OptimizationCriteria

/**
 * Mutable placement state for one bin. Tracks:
 *  - [cursor]: current position in seconds.
 *  - [planCounts]: how often each plan has been placed.
 *  - the round cap ([roundCount], [roundSize], [capped]) and the limits ([limitSec], [altLimitSec]).
 * Durations taken from [OptimizationCriteria] are converted to seconds.
 */
class BinState(
    criteria: OptimizationCriteria,
    val recenterIntervalSec: Long,
) {
    /**
     * Minutes become seconds and toLong drops any fraction: 1.5 minutes gives 90, and 0.01 minutes
     * gives 0.
     */
    val minSpanSec: Long = (criteria.meridianFlipMinutes * 60).toLong()
    val maxSpanSec: Long = (criteria.ditherMinutes * 60).toLong()
    val cooldownSec: Long = (criteria.autofocusMinutes * 60).toLong()
    val maxRunSec: Long = (criteria.autofocusIntervalHours * 3600).toLong()
    val rateLimitSec: Long = (criteria.slewCenterRotateMinutes * 60).toLong().quarterOf()
    val fixedOrder: Boolean = criteria.autofocusOnFilterChange
    val allowSplit: Boolean = criteria.autofocusPeriodicEnabled

    var cursor: Long = 0L
    var referenceTime: Long = 0L

    /** Name of the most recently placed plan. */
    var lastPlanName: FilterType? = null
    var lastStep: Long = 0L
    var prevCursor: Long = 0L

    /** When true, [recordPlan] stores the cursor as [startMark] if none is set yet. */
    var trackMarks: Boolean = false
    var startMark: Long? = null
    var pendingMark: Long? = null

    /** Number of times each plan has been placed. */
    var planCounts: MutableMap<FilterPlan, Int> = mutableMapOf()

    /** Round-cap state: plans placed in the current round. [roundSize] 0 = disabled. */
    var roundCount: Int = 0
    var roundSize: Int = 0
    var capped: Boolean = false

    /** With a round cap set, blocking follows the round; otherwise the per-plan limit applies. */
    val isRoundFull: Boolean get() = capped && roundCount >= roundSize
    /**
     * When roundSize is above zero, the per-plan planned subframes are ignored, and nothing blocks until
     * capped is also true.
     */
    fun isPlanBlocked(plan: FilterPlan): Boolean =
        if (roundSize > 0) isRoundFull else isPlanFull(plan)

    /** Starts uncapped at [Long.MAX_VALUE]. */
    var nextDeadline: Long = Long.MAX_VALUE
    var limitSec: Long = 0L
    var altLimitSec: Long? = null

    /** Epoch second at which the current target crosses the meridian; null when none is due. */
    var meridianFlipSec: Long? = null

    /** Start and length of the action that [nextAction] placed last. */
    val lastActionStart: Long get() = prevCursor
    val lastActionDuration: Long get() = lastStep

    /** Whether [plan] puts another filter in place than the one placed last. */
    fun isFilterChange(plan: FilterPlan): Boolean =
        lastPlanName?.let { !FilterType.matches(plan.filter, it) } ?: false

    /**
     * The action due before an exposure of [plan] at the cursor, moving the cursor past it: a
     * meridian flip when the exposure would cross [meridianFlipSec], an autofocus on a filter
     * change or once the interval has run, a dither once the plan is full, a recenter once
     * [recenterIntervalSec] has passed since [startMark]. After a recenter, [accepts] tells
     * whether the exposure may still go at the new cursor; if not, the cursor goes back and the
     * answer is END.
     */
    fun nextAction(plan: FilterPlan, accepts: (Long) -> Boolean): ScheduledSlot {
        val flip = meridianFlipSec
        if (flip != null && cursor < flip && cursor + plan.exposureSeconds >= flip) {
            meridianFlipSec = null
            reset()
            return ScheduledSlot.MERIDIAN_FLIP
        }
        if ((fixedOrder && isFilterChange(plan)) || (allowSplit && cursor - referenceTime >= maxRunSec)) {
            advanceCursor(cooldownSec)
            referenceTime = cursor
            lastPlanName = plan.filter
            return ScheduledSlot.AUTOFOCUS
        }
        if (isPlanBlocked(plan)) {
            advanceCursor(maxSpanSec)
            resetPlanCounts()
            roundCount = 0
            return ScheduledSlot.DITHER
        }
        val mark = startMark
        if (mark != null && cursor - mark >= recenterIntervalSec) {
            advanceCursor(rateLimitSec)
            if (!accepts(cursor)) {
                cursor = prevCursor
                return ScheduledSlot.END
            }
            startMark = null
            return ScheduledSlot.RECENTER
        }
        return ScheduledSlot.NONE
    }

    /**
     * A null altLimitSec leaves limitSec alone as the limit.
     */
    val effectiveLimit: Long get() = minOf(limitSec, altLimitSec ?: Long.MAX_VALUE)

    // ── Per-plan limit ────────────────────────────────────────

    fun isPlanFull(plan: FilterPlan): Boolean {
        // A plan is full when one more placement would exceed its planned subframes. With 3 planned
        // and 3 placed it is blocked; zero or less means no limit.
        if (plan.plannedSubframes > 0 && (planCounts[plan] ?: 0) + 1 > plan.plannedSubframes) return true
        return false
    }

    fun resetPlanCounts() {
        for (k in planCounts.keys) planCounts[k] = 0
    }

    // ── Lifecycle ─────────────────────────────────────────────

    fun advanceCursor(x: Long) {
        prevCursor = cursor
        lastStep = x
        cursor += x
    }

    fun reset() {
        // The cursor moves forward by minSpanSec instead of rewinding. roundCount, capped and
        // lastPlanName are kept across a reset.
        advanceCursor(minSpanSec)
        pendingMark = null
        resetPlanCounts()
        startMark = null
    }

    /**
     * Places [plan] at the current cursor and advances the cursor.
     */
    fun recordPlan(plan: FilterPlan) {
        // Only the first placement after startMark is cleared records a mark.
        if (trackMarks && startMark == null) {
            startMark = cursor
        }
        planCounts[plan] = (planCounts[plan] ?: 0) + 1
        lastPlanName = plan.filter
        // This counts only while a round cap is configured. The cursor then moves by durationSec
        // directly, so prevCursor and lastStep keep their earlier values.
        if (roundSize > 0) roundCount++
        cursor += plan.exposureSeconds
    }
}
