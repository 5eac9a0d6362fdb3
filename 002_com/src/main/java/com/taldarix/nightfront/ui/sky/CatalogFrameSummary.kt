/*
 * An immutable data class of counts and a truncation flag. EMPTY has zero counts, no truncation
 * and a null chosenAbsent.
 */
package com.taldarix.nightfront.ui.sky

internal data class CatalogFrameSummary(
    val shown: Int,
    val truncated: Boolean,
    val unknownShown: Int,
    val chosenAbsent: CatalogMode? = null,
) {
    companion object {
        val EMPTY: CatalogFrameSummary = CatalogFrameSummary(0, false, 0)
    }
}
