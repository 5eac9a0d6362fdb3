package com.taldarix.nightfront.ui

/**
 * Pending folder renames and moves per group, found by comparing target facts
 * with the same id before and after an edit. A rename outranks a move.
 */
internal object PendingChanges {
    fun diffPendingMoves(
        before: List<PendingTargetFact>,
        after: List<PendingTargetFact>,
    ): Map<String, String> {
        val previous: Map<String, PendingTargetFact> =
            before.mapNotNull { fact -> fact.targetId?.let { it to fact } }.toMap()
        val out = linkedMapOf<String, String>()
        for (fact in after) {
            // Facts without an id, or with an id that was absent before the edit, cannot be paired
            // and are skipped.
            val id = fact.targetId ?: continue
            val prior = previous[id] ?: continue
            val state = when {
                // The folder name is checked first, so a fact that changed both name and category
                // reports a rename.
                prior.folderName != fact.folderName -> "rename pending — save to apply"
                prior.category != fact.category -> "move pending — save to apply"
                else -> null
            }
            // Once a group holds a rename, a later move never replaces it, but a rename can
            // replace an earlier move.
            if (state != null && out[fact.groupKey] != "rename pending — save to apply") {
                out[fact.groupKey] = state
            }
        }
        return out
    }
}
