package com.taldarix.nightfront.ui.components

/** Which parts of a status line fit at the current width. */
data class StatusLineFit(
    val identityWidth: Float,
    val showTail: Boolean,
    val countsWidth: Float,
    val compactCounts: Boolean,
    val showGate: Boolean,
    val showMismatch: Boolean,
) {
    /**
     * A counts width of zero or less means the counts are left out.
     */
    val hasCounts get() = countsWidth > 0f
}
