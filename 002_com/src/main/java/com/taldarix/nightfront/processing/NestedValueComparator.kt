/*
 * Orders duplicate frames by the string form of their registered path.
 */
package com.taldarix.nightfront.processing

class NestedValueComparator : Comparator<InboxRouting.DuplicateFrame> {
    override fun compare(
        o1: InboxRouting.DuplicateFrame,
        o2: InboxRouting.DuplicateFrame
    ): Int {
        // Plain string comparison is case-sensitive, so "B.fits" sorts before "a.fits".
        return compareValues(o1.frame.registered.toString(), o2.frame.registered.toString())
    }
}
