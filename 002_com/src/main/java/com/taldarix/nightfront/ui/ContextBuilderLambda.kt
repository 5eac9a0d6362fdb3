/*
 * Wraps the building of a ScoreCalculator from a session and the scoring part of an earlier
 * planning result as a suspend function object.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.scheduler.ScoreCalculator
import com.taldarix.nightfront.scheduler.SchedulePlanner

internal class ContextBuilderLambda(
    private val session: ImagingSession,
    private val planning: SchedulePlanner.PlanningResult,
) : suspend () -> ScoreCalculator {
    override suspend fun invoke(): ScoreCalculator = ScoreCalculator(session, planning.scoring)
}
