/*
 * Holds one target's planned, actual and aborted frame tallies.
 */
package com.taldarix.nightfront.ninalog

data class ScorecardSubtotal(
    val target: String,
    val planned: FrameTally?,
    val actual: FrameTally,
    val aborted: FrameTally,
) {
    /**
     * Null when there is no plan; for example, planned 10 and actual 7 gives -3.
     */
    val difference: Int? get() = planned?.let { actual.count - it.count }
}
