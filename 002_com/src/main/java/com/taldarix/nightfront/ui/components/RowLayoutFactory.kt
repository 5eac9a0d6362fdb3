/*
 * Computes vertical positions for a section of equal-height rows under a head: rowLayout derives
 * head and gap from the given height, and RowLayout turns them into row tops, bottom and footer
 * positions offset by 8f top padding.
 */
package com.taldarix.nightfront.ui.components

/// Vertical layout of a section made of N fixed-height rows below a head.
internal object RowLayoutFactory {
    data class RowLayout(
        private val rowCount: Int,
        val rowHeight: Float,
        private val head: Float,
        private val gap: Float,
    ) {
        val totalRowsHeight: Float get() = rowCount * rowHeight

        /// The 8f offsets below are the top padding.
        val bottomY: Float get() = head + totalRowsHeight + gap
        val paddedBottom: Float get() = 8f + bottomY
        val topPadding: Float get() = 8f
        val footerY: Float? get() = if (rowCount == 0) null else 8f + head + totalRowsHeight + 4f
        val footerLabelY: Float? get() = footerY?.let { it + 4f }
        fun rowTop(index: Int): Float = 8f + head + index * rowHeight
    }

    fun rowLayout(count: Int, height: Float): RowLayout {
        val rowCount = maxOf(count, 0)
        if (rowCount == 0) {
            // An empty section keeps the 12f minimum row height but gets zero head and gap, so
            // footerY is null.
            return RowLayout(0, maxOf(12f, height), 0f, 0f)
        }
        // For height 20: rowHeight 20, head 24, gap 8+20+4+10 = 42.
        return RowLayout(
            rowCount = rowCount,
            rowHeight = maxOf(12f, height),
            head = height + 4f,
            gap = 8f + height + 4f + height / 2f,
        )
    }
}
