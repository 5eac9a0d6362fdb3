/*
 * Compares the whole path text character by character, directories included, not just the file
 * name.
 */
package com.taldarix.nightfront.processing

/** Orders headers by path string. */
internal class ByLabelComparatorAlt<T> : Comparator<FrameHeader> {
    public override fun compare(a: FrameHeader, b: FrameHeader): Int {
        return compareValues(a.path.toString(), b.path.toString())
    }
}
