package com.taldarix.nightfront.compile

import com.taldarix.nightfront.model.Schedule

/**
 * Immutable output of compiling a [ManualPlan] against a session.
 */
data class CompiledManualPlan(
    val schedule: Schedule,
    /** Keyed by authored [ManualBlock.id]. */
    val diagnostics: Map<String, ManualBlockDiagnostic>,
)
