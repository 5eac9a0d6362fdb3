/*
 * Orders destinations alphabetically by their project's name, ignoring case.
 */
package com.taldarix.nightfront.processing

import java.util.Locale

class NameCaseInsensitiveComparator : Comparator<InboxRouting.Destination> {
    override fun compare(
        o1: InboxRouting.Destination,
        o2: InboxRouting.Destination
    ): Int {
        // Lowercasing with Locale.ROOT keeps the order independent of the default locale; names
        // differing only in case compare as 0.
        return compareValues(
            o1.project.name.lowercase(Locale.ROOT),
            o2.project.name.lowercase(Locale.ROOT)
        )
    }
}
