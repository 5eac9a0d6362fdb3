/*
 * Plans a schedule for a session as a suspend function object. Bins are built from the session
 * first, then passed with the name set to SchedulePlanner.planningResult.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.scheduler.ScheduleDecoder
import com.taldarix.nightfront.scheduler.SchedulePlanner

internal class SetResolverLambda(
    private val session: ImagingSession,
    private val names: Set<String>,
) : suspend () -> SchedulePlanner.PlanningResult {
    override suspend fun invoke(): SchedulePlanner.PlanningResult {
        val bins = ScheduleDecoder.buildBins(session)
        return SchedulePlanner.planningResult(session, bins, names)
    }
}
