package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.Target

/**
 * Everything a planner-stage build produces for one launch: the campaign [targets], the [ledgerIndex] over
 * them, and the [tonightCredited] identities credited tonight.
 */
data class BuiltTargets(
    val targets: List<Target>,
    val ledgerIndex: LedgerTargetIndex,
    val tonightCredited: Set<String>,
)
