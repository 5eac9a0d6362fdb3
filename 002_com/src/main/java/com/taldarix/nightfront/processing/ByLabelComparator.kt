/*
 * Orders frame headers by their full path string, compared lexicographically and case-sensitively.
 */
package com.taldarix.nightfront.processing

internal class ByLabelComparator<T> : Comparator<FrameHeader> {
    public override fun compare(a: FrameHeader, b: FrameHeader): Int {
        return compareValues(a.path.toString(), b.path.toString())
    }
}
