package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.plan.ManualPlan
import com.taldarix.nightfront.scheduler.BinInfo
import com.taldarix.nightfront.planning.generation.NameOrdering
import com.taldarix.nightfront.planning.generation.PlanEntry
import com.taldarix.nightfront.planning.generation.PlanGenerationContext
import kotlinx.coroutines.CoroutineScope

// Generates a manual plan from the session and bins, with targets ordered by the session's priority order.
class ManualPlanBuilder(private val entry: PlanEntry, private val session: ImagingSession, private val bins: List<BinInfo>) {
    suspend fun runSuspend(scope: CoroutineScope): ManualPlan {
        // The name ordering comes from the session's target priority order, so the generated plan
        // ranks targets in that listed order rather than by bin content.
        val generationContext = PlanGenerationContext(session, bins, NameOrdering.orderByNames(session.targetPriorityOrder))
        return entry.generate(generationContext)
    }
}
