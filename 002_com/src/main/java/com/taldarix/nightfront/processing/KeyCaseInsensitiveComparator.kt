/*
 * Orders scope directories alphabetically by project name, ignoring case.
 */
package com.taldarix.nightfront.processing

import java.util.Locale

class KeyCaseInsensitiveComparator : Comparator<InboxRouting.ScopeDirs> {
    override fun compare(
        o1: InboxRouting.ScopeDirs,
        o2: InboxRouting.ScopeDirs
    ): Int {
        // Locale.ROOT keeps the order independent of the default locale, so "Alpha" and "alpha"
        // compare equal.
        return compareValues(
            o1.projectName.lowercase(Locale.ROOT),
            o2.projectName.lowercase(Locale.ROOT)
        )
    }
}
