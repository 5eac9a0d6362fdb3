/*
 * Orders transit destinations by the last element of their folder path, ignoring case.
 */
package com.taldarix.nightfront.processing

import java.util.Locale
import kotlin.io.path.name

class PathNameCaseInsensitiveComparator : Comparator<InboxRouting.TransitDestination> {
    override fun compare(
        o1: InboxRouting.TransitDestination,
        o2: InboxRouting.TransitDestination
    ): Int {
        // Only the folder's own name counts, so /x/Flats and /y/flats compare equal despite
        // different parents.
        return compareValues(
            o1.folder.name.lowercase(Locale.ROOT),
            o2.folder.name.lowercase(Locale.ROOT)
        )
    }
}
