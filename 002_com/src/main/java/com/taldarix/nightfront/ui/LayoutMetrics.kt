package com.taldarix.nightfront.ui

/**
 * Pure sizing arithmetic for window widths. Every value is a `dp` expressed
 * as a plain density-independent `Float`.
 */
internal object LayoutMetrics {

    /** Width required to fit the [content] width. */
    fun computeWidth(content: Float): Float {
        // Twice the content plus 120 in fixed widths; for example, content 100 gives 320.
        return 2 * content + 96f + 24f
    }

    /** [width] plus a fixed margin. */
    fun addMargin(width: Float): Float {
        // Adds 36 in all, so 320 becomes 356.
        return width + 32f + 4f
    }

    /** Whether [width] is below the width required for [content]. */
    fun isBelowLimit(width: Float, content: Float): Boolean {
        return width < computeWidth(content)
    }
}
