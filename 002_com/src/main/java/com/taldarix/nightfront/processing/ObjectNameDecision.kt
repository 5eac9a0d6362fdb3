/*
 * Rulings for an object name: rewriteRecords renames on MergeInto, keeps on Separate, drops on
 * Skip.
 */
package com.taldarix.nightfront.processing

sealed interface ObjectNameDecision {
    data class MergeInto(
        val canonical: String,
    ) : ObjectNameDecision

    data object Separate : ObjectNameDecision

    data object Skip : ObjectNameDecision
}
