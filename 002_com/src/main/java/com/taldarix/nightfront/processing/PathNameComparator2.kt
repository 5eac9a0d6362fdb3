package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.name

/** A [Comparator] that sorts paths by their file name, in a case-insensitive manner. */
class PathNameComparator2 : Comparator<Path> {
    override fun compare(
        o1: Path,
        o2: Path
    ): Int {
        // Only the last name element counts, so "/a/X.fit" and "/b/x.fit" compare equal.
        return compareValues(
            o1.name.lowercase(Locale.ROOT),
            o2.name.lowercase(Locale.ROOT)
        )
    }
}
