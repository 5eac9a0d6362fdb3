package com.taldarix.nightfront.dispatch.plan

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduling.NightBin

/** Fixed inputs for one plan-generation walk. */
data class PlanGenerationContext(
    val session: ImagingSession,
    val bins: List<NightBin>,
    val priority: Comparator<Target>,
)
