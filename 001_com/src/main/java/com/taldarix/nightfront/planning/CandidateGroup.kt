package com.taldarix.nightfront.planning

import com.taldarix.nightfront.model.Target

/**
 * One candidate group: its targets, the [label] that names it, and the [filterMode]
 * it was selected under.
 */
class CandidateGroup(
    private val candidates: List<Target>,
    val label: String,
    val filterMode: FilterMode,
)
