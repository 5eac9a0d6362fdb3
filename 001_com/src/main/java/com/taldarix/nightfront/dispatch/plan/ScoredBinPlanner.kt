package com.taldarix.nightfront.dispatch.plan

import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduling.NightBin
import com.taldarix.nightfront.scheduling.ScheduleContext
import com.taldarix.nightfront.scheduling.Selector
import com.taldarix.nightfront.scheduling.pickCandidate
import com.taldarix.nightfront.scheduling.positionInGroups

/**
 * Wraps [delegate] and returns its picks unchanged. The position of each pick within its
 * bin goes into [selection], keyed by bin index. Bins picked through the slot overload are
 * also added to [lockStartBins].
 */
class ScoredBinPlanner(
    private val session: ScheduleContext,
    private val delegate: Selector,
    targets: List<Target>,
    private val selection: MutableMap<Int, Double>,
    private val lockStartBins: MutableSet<Int>,
    private val maxGapHours: Double,
) : Selector {

    /**
     * Computed once at construction, so a change to the session's group awareness later in the
     * walk is not picked up.
     */
    private val groupAware = session.isGroupAware()
    private val groupIndexFn: (Target) -> Int = session.targetIndex()::groupIndexOf
    private val priority = PlanScoring.buildPriorityComparator(session, targets)

    /**
     * The first bin where, in a group-aware session, the scored pick differs from the
     * delegate's pick. Null while no such bin has been seen.
     */
    var firstUnfaithfulBin: Int? = null
        private set

    /**
     * Position of [t] in [bin] as a fraction; when group-aware, its position within its group.
     * Null when [t] is not found.
     */
    private fun scoreOf(bin: List<Target>, t: Target): Double? {
        if (!groupAware) {
            // Matched by identity, so a target that is equal but a different instance is not found
            // and no score is recorded.
            val i = bin.indexOfFirst { it === t }
            // E.g. index 2 in a bin of 4 gives (2 + 0.5) / 4 = 0.625.
            return if (i >= 0) PlanGenerator.fraction(i, bin.size) else null
        }
        // The fraction here is relative to the target's group, not to the whole bin.
        val (gi, gn) = positionInGroups(bin, t, groupIndexFn) ?: return null
        return PlanGenerator.fraction(gi, gn)
    }

    /**
     * The scored pick for a bin: the candidate at [score] in [priority] order, or the
     * session's current target when it may be swapped in for that candidate.
     */
    private fun pickTarget(score: Double, bin: List<Target>): Target {
        val lead = pickCandidate(score, bin, groupIndexFn, priority)
        val deferred = session.currentTarget
        // canSwapWithin returns false for a null current target, so the non-null assertion is only
        // reached with a non-null target.
        return if (PlanScoring.canSwapWithin(session, deferred, lead, bin, session.activeTargets(), groupIndexFn, maxGapHours)) deferred!! else lead
    }

    override fun choose(img: Int, binIndex: Int, nightBin: NightBin, bin: List<Target>): Target =
        delegate.choose(img, binIndex, nightBin, bin).also {
            // The bin is locked even when the pick is not found in [bin] and no score is stored.
            lockStartBins.add(binIndex)
            scoreOf(bin, it)?.let { s -> selection[binIndex] = s }
        }

    override fun choose(binIndex: Int, nightBin: NightBin): Target? {
        val result = delegate.choose(binIndex, nightBin)
        if (result != null) {
            val bin = session.targetsIn(nightBin)
            scoreOf(bin, result)?.let { score ->
                selection[binIndex] = score
                // Only recorded: the delegate's pick is still the one returned.
                if (groupAware && firstUnfaithfulBin == null && pickTarget(score, bin) !== result) {
                    // Only the first differing bin is kept; later differences are ignored.
                    firstUnfaithfulBin = binIndex
                }
            }
        }
        return result
    }
}
