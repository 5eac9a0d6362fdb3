package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.processing.FrameStatistics2
import com.taldarix.nightfront.processing.PreviewCache
import com.taldarix.nightfront.processing.SensorStats

/**
 * Admission verdict: either approved with a [ProcessingContext] or rejected
 * with a reason.
 */
private sealed interface Verdict {
    /**
     * Only an approved verdict carries a context.
     */
    class Approved(val context: ProcessingContext) : Verdict

    /**
     * A sealed interface means a when over Verdict must handle rejection too.
     */
    class Rejected(val reason: String) : Verdict
}

/**
 * What a stage can see after admission.
 */
private class ProcessingContext(
    val stage: PreviewCache.Key,
    val policy: SensorStats,
    val options: FrameStatistics2,
)
