package com.taldarix.nightfront.mosaic

/**
 * Per-group pending-change detection for the editor list labels.
 *
 * For each compared row we look its target up by id in the saved roster:
 * a folder rename shows up as a `folderName` difference, a category move
 * as a `category` difference between equal leaves. Rows without a target id
 * or without a saved counterpart stay label-free. A rename label is never
 * replaced by a move label within the same group.
 */
object PendingChangeDiffer {

    /** Maps each group key to the label of its pending folderName or category change. */
    fun diffPendingChanges(
        saved: List<PendingTargetFact>,
        pending: List<PendingTargetFact>,
    ): Map<String, String> {
        // Saved rows without an id are dropped; for a shared id, toMap keeps the later row.
        val savedTargets = saved.mapNotNull { row -> row.targetId?.let { it to row } }.toMap()
        val reasons = mutableMapOf<String, String>()
        for (target in pending) {
            val targetId = target.targetId ?: continue
            val prior = savedTargets[targetId] ?: continue
            val reason = when {
                // Checked first, so a row whose folderName and category both differ counts as a
                // rename.
                prior.folderName != target.folderName -> "rename pending — save to apply"
                prior.category != target.category -> "move pending — save to apply"
                else -> continue
            }
            // A rename sticks for the group; a move label can be overwritten by a later rename.
            if (reasons[target.groupKey] != "rename pending — save to apply") {
                reasons[target.groupKey] = reason
            }
        }
        return reasons
    }
}
