/*
 * Orders object groups alphabetically by display name, ignoring case.
 */
package com.taldarix.nightfront.processing

import java.util.Locale

class LabelCaseInsensitiveComparator : Comparator<InboxRouting.ObjectGroup> {
    override fun compare(
        o1: InboxRouting.ObjectGroup,
        o2: InboxRouting.ObjectGroup
    ): Int {
        // Locale.ROOT keeps the order independent of the default locale, so "M31" and "m31"
        // compare equal.
        return compareValues(
            o1.displayName.lowercase(Locale.ROOT),
            o2.displayName.lowercase(Locale.ROOT)
        )
    }
}
