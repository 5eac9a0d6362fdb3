package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.Target

/**
 * A freshly built [targets] list paired with its [ledgerIndex].
 */
private data class BuiltTargets(val targets: List<Target>, val ledgerIndex: PlanSettings)
