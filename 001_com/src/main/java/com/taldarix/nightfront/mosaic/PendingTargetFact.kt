package com.taldarix.nightfront.mosaic

/** One leaf's identity at a given moment, the unit [PendingChangeDiffer] reads. */
data class PendingTargetFact(
    val targetId: String?,
    val groupKey: String,
    val folderName: String,
    val category: String,
)
