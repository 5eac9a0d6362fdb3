/*
 * Uses the same ranking as KindIndexComparator but accepts null, which ranks after all kinds in
 * kindOrder, like any unlisted kind.
 */
package com.taldarix.nightfront.processing

internal class KindOrderComparator : Comparator<FrameKind?> {
    private fun rank(k: FrameKind?): Int =
        ArchiveDialogs.kindOrder.indexOf(k).let { if (it < 0) Int.MAX_VALUE else it }
    override fun compare(first: FrameKind?, second: FrameKind?): Int = rank(first).compareTo(rank(second))
}
