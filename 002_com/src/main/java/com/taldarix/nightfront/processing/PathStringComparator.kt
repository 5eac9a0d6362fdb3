package com.taldarix.nightfront.processing

import java.nio.file.Path

/** A [Comparator] that sorts paths by their string representation. */
class PathStringComparator : Comparator<Path> {
    override fun compare(
        o1: Path,
        o2: Path
    ): Int {
        // Paths are not normalized first, so "a/./b" and "a/b" compare as different.
        return compareValues(o1.toString(), o2.toString())
    }
}
