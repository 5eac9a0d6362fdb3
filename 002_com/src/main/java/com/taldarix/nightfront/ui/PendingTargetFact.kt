/*
 * Holds one target's id, group key, folder name and category at one moment.
 */
package com.taldarix.nightfront.ui

internal data class PendingTargetFact(
    val targetId: String?,
    val groupKey: String,
    val folderName: String,
    val category: String
)
