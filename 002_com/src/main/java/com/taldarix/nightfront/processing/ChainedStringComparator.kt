package com.taldarix.nightfront.processing

/** A [Comparator] that sorts duplicate frames by the string form of their registered path. */
class ChainedStringComparator : Comparator<InboxRouting.DuplicateFrame> {
    override fun compare(
        o1: InboxRouting.DuplicateFrame,
        o2: InboxRouting.DuplicateFrame
    ): Int {
        // Case-sensitive comparison of the full path string, so "B.fit" sorts before "a.fit".
        return compareValues(o1.frame.registered.toString(), o2.frame.registered.toString())
    }
}
