/*
 * Consults the base comparator first and uses the full path string only to break its ties.
 */
package com.taldarix.nightfront.processing

/** Secondary alphabetical ordering by path string. */
internal class ThenByNameComparator<T>(
    private val base: Comparator<FrameHeader>,
    ) : Comparator<FrameHeader> {
    public override fun compare(a: FrameHeader, b: FrameHeader): Int {
        val c: Int = base.compare(a, b)
        // A nonzero base result is returned unchanged, so the path text never overrides the base
        // order.
        return if (c != 0) c else compareValues(a.path.toString(), b.path.toString())
    }
}
