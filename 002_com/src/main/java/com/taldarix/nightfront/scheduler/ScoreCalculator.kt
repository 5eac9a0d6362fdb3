/*
 * Precomputes everything the two schedule scores need from one session model and bin list, then
 * serves cheap per-schedule calls. Field order matters: total feeds counts and ticks, which feed
 * projection, and range feeds smoother.
 */
package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scoring2.ScheduleScorer
import com.taldarix.nightfront.scoring2.SortedBins
import com.taldarix.nightfront.scoring2.WindowScorer
import com.taldarix.nightfront.scoring2.activeRules
import com.taldarix.nightfront.scoring2.maxScoreAcrossBins
import com.taldarix.nightfront.scoring2.scoreWithRules

class ScoreCalculator(
    val model: ImagingSession,
    private val pieces: List<BinInfo>,
) {
    /**
     * The same step size is used for both counts and ticks.
     */
    private val total: Long = ScheduleDecoder.getStepSize(model)
    val counts: Map<Target, Long> = ScheduleScorer.computeFeasibleWindows(model, pieces, total)
    val ticks: Long = ScheduleScorer.availableSeconds(pieces, total, model.reservationPlan.totalSeconds)

    /**
     * Highest score any active rule reaches over the bins; passed to the smoothed score.
     */
    val threshold: Double = maxScoreAcrossBins(activeRules(model), pieces)
    private val range = WindowScorer.achievableRangeFor(model, pieces)
    private val projection = ScheduleScorer(1.0, counts, model.criteria.utilizationGlobalWeight, model.criteria.completionInfluenceWeight, ticks)
    val lookup = SortedBins(pieces)
    private val smoother = WindowScorer(achievableRange = range)

    companion object

    fun evaluateProjection(schedule: Schedule): Double = projection.score(schedule, model)
    fun evaluateSmoothed(schedule: Schedule): Double = scoreWithRules(schedule, model, smoother, threshold, lookup)
    /**
     * Returns projection then smoothed, the order SampleRecorder uses for objectives 0 and 1.
     */
    fun evaluateAll(schedule: Schedule) = doubleArrayOf(evaluateProjection(schedule), evaluateSmoothed(schedule))
}
