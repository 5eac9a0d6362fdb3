package com.taldarix.nightfront.planning.generation

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.BinInfo

/**
 * Shared read-only context handed to every plan builder construction
 * during a forward plan.
 */
data class PlanGenerationContext(
    val session: ImagingSession,
    val bins: List<BinInfo>,
    /** Ordering of targets by the session's priority names. */
    val priority: Comparator<Target>,
)
