package com.taldarix.nightfront.planning

import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduling.GenomeDecoder
import com.taldarix.nightfront.scheduling.NightRecord
import com.taldarix.nightfront.scheduling.NightlySeries
import com.taldarix.nightfront.scheduling.TransitCost
import com.taldarix.nightfront.dispatch.plan.PlanLabels
import java.time.LocalDate

/**
 * The session's targets and usable nights with the mask plan checked against them, and
 * tables derived from both once, indexed `[targetIndex][night]` /
 * `[targetIndex][line][night]`.
 *
 * Masks are positional: [sessionPlan]`.targets[t].target === `[targets]`[t]`.
 * Derates are given per usable night ([nightDates] order).
 */
class SchedulePlan(
    val session: RecommenderSession,
    private val sessionPlan: NightlySeries,
    derates: DoubleArray,
) {
    val targets: List<Target> = session.session.nights

    val targetCount = targets.size

    val binSeconds = sessionPlan.binSeconds

    val nights: List<NightRecord> = sessionPlan.nights

    val nightCount = nights.size

    val derates: DoubleArray

    /** Usable dates, in the session's night order. */
    val nightDates: List<LocalDate>

    /** Each usable night's dark range, in night order. */
    val darkRanges: List<LongRange>

    /** Each night's last epoch of its [darkRanges] entry. */
    val nightEnds: LongArray

    /** Mask size per night. */
    val maskSizes: IntArray

    /** Each target's role; a missing role fails construction. */
    val targetModes: Array<TargetRole>

    /** Each line's requested fraction (requested / planned, 0 when nothing is planned). */
    val fractions: Array<DoubleArray>

    /** Each line's planned count. */
    val planCounts: Array<IntArray>

    /** Per-line activity: a line is active when its fraction exceeds one half. */
    val targetActive: Array<BooleanArray>

    /** Whether a target has any active line. */
    val targetUsable: BooleanArray

    /** Per-line feasibility masks per night. */
    val nightMasks: Array<Array<List<BooleanArray>>>

    /** Each target's visibility masks per night. */
    val targetMasks: Array<List<BooleanArray>>

    /** Per night, the union of [nightMasks] over the target's active lines. */
    val coveringMasks: Array<List<BooleanArray>>

    /** Per night, the union of the moon masks of the target's active lines. */
    val allMasks: Array<List<BooleanArray>>

    /** Covering targets that have an active line. */
    val coveringTargets: IntArray

    /** Per night, the union of [coveringMasks] over [coveringTargets]. */
    val coveredNights: List<BooleanArray>

    /** Whether the session has any lower-bound rules. */
    val hasExtras: Boolean

    /** Dense preference ranks: targets with equal comparator keys share a rank. */
    val ranks: IntArray

    private val criteria: OptimizationCriteria

    /** The transit window in seconds (the criteria's minutes times 60). */
    val windowSeconds: Long

    /** The extra transit buffer in seconds, 0 when its switch is off. */
    val extraSeconds: Long

    init {
        // Every mask here is indexed on binSeconds slots, so a plan built on another grid would
        // misplace each bin.
        require(binSeconds == GenomeDecoder.factory.dwellLimit(session.session)) {
            "masks are on a ${binSeconds}s grid, the session's is " +
                "${GenomeDecoder.factory.dwellLimit(session.session)}s"
        }
        require(nightCount == session.scheduledTargets.size) {
            "one mask night per usable night"
        }
        // A night without a dark range fails here with a NullPointerException from the !! rather
        // than with the require message.
        nights.forEachIndexed { n, night ->
            require(night.startEpoch == session.scheduledTargets[n].darkRange!!.first) {
                "night $n starts off the session's grid"
            }
        }
        require(sessionPlan.targets.size == targetCount) {
            "one target mask per session target"
        }
        // Identity, not equality: two equal but distinct targets would still shift every
        // positional index.
        sessionPlan.targets.forEachIndexed { t, tp ->
            require(tp.target === targets[t]) { "masks are positional over session.targets" }
        }
        require(derates.size == nightCount) { "one derate per usable night" }
        // Kept as a copy, so later writes to the caller's array leave this plan unchanged.
        this.derates = derates.copyOf()
        nightDates = session.scheduledTargets.map { it.date }
        darkRanges = session.scheduledTargets.map { it.darkRange!! }
        nightEnds = LongArray(nightCount) { darkRanges[it].last }
        maskSizes = IntArray(nightCount) { nights[it].slotCount }
        // A target with no role throws a NullPointerException here, which is how construction
        // fails.
        targetModes = Array(targetCount) { session.roleOf(targets[it])!! }
        // A line with requested 3 of 4 planned gets 0.75 and counts as active. Exactly 0.5 (2 of
        // 4) is not active, since the test below is strict.
        fractions = Array(targetCount) { t ->
            targets[t].filters.map { plan ->
                if (plan.planned > 0) plan.requested.toDouble() / plan.planned else 0.0
            }.toDoubleArray()
        }
        planCounts = Array(targetCount) { t -> IntArray(targets[t].filters.size) { targets[t].filters[it].planned } }
        targetActive = Array(targetCount) { t ->
            BooleanArray(fractions[t].size) { fractions[t][it] > 0.5 }
        }
        targetUsable = BooleanArray(targetCount) { t -> targetActive[t].any { it } }
        nightMasks = Array(targetCount) { t ->
            sessionPlan.targets[t].plans.map { it.feasible }.toTypedArray()
        }
        targetMasks = Array(targetCount) { t -> sessionPlan.targets[t].visibleMasks }
        coveringMasks = Array(targetCount) { t ->
            List(nightCount) { n ->
                BooleanArray(maskSizes[n]).also { or ->
                    targetActive[t].indices.forEach { k -> if (targetActive[t][k]) {
                        // Only the first maskSizes[n] slots of each line mask are read. A mask
                        // shorter than that throws.
                        nightMasks[t][k][n].let { mask -> or.indices.forEach { i -> if (mask[i]) or[i] = true } }
                    } }
                }
            }
        }
        allMasks = Array(targetCount) { t ->
            val plans = sessionPlan.targets[t].plans
            List(nightCount) { n ->
                BooleanArray(maskSizes[n]).also { or ->
                    targetActive[t].indices.forEach { k -> if (targetActive[t][k]) {
                        // Built like coveringMasks but from the moon masks, not the feasibility
                        // masks.
                        plans[k].moonOk[n].let { mask -> or.indices.forEach { i -> if (mask[i]) or[i] = true } }
                    } }
                }
            }
        }
        // A covering target with no active line is left out, so it adds nothing to coveredNights.
        coveringTargets = (0 until targetCount).filter {
            targetModes[it] == TargetRole.COVERING && targetUsable[it]
        }.toIntArray()
        coveredNights = List(nightCount) { n ->
            BooleanArray(maskSizes[n]).also { or ->
                coveringTargets.forEach { covering ->
                    coveringMasks[covering][n].let { mask -> or.indices.forEach { i -> if (mask[i]) or[i] = true } }
                }
            }
        }
        hasExtras = session.session.lowerBound.isNotEmpty()
        val preference = PlanLabels.orderByPreference(session.session.lowerBound)
        // Dense ranks: equal comparator keys share one.
        val order = (0 until targetCount).sortedWith(Comparator { i, j -> preference.compare(targets[i], targets[j]) })
        val rankOf = IntArray(targetCount)
        var rank = 0
        order.forEachIndexed { i, t ->
            if (i > 0 && preference.compare(targets[order[i - 1]], targets[t]) != 0) rank++
            rankOf[t] = rank
        }
        ranks = rankOf
        criteria = session.session.ranges
        // 12 minutes give 720 seconds. A fractional result is cut toward zero by toLong.
        windowSeconds = (criteria.transitMinutes * 60).toLong()
        // When the switch is off, the configured minutes are ignored and the buffer is 0.
        extraSeconds = if (criteria.extraBufferEnabled) (criteria.extraBufferMinutes * 60).toLong() else 0L
    }

    /** Transit seconds between two targets, by target index. */
    fun transitSeconds(from: Int, to: Int): Long =
        TransitCost.transitSeconds(windowSeconds, targets[from], targets[to])

    /** Sum of the requested counts of the target's active lines. */
    fun activeWeightOf(target: Int): Double =
        targetActive[target].indices.filter { targetActive[target][it] }
            .sumOf { targets[target].filters[it].requested.toDouble() }

    /** Seconds covered by the target's [coveringMasks] over all usable nights. */
    fun coveredSecondsOf(target: Int): Double =
        (coveringMasks[target].sumOf { it.count { on -> on }.toLong() } * binSeconds).toDouble()
}
