/*
 * Orders archived entries newest observation first; a missing date counts as the earliest possible
 * instant, so undated entries sort last.
 */
package com.taldarix.nightfront.processing

import java.time.Instant

internal class ArchivedDateComparator : Comparator<ArchiveDialogs.ArchivedEntry> {
    override fun compare(first: ArchiveDialogs.ArchivedEntry, second: ArchiveDialogs.ArchivedEntry): Int {
        val firstDate = first.build.dateObs ?: Instant.MIN
        val secondDate = second.build.dateObs ?: Instant.MIN
        return secondDate.compareTo(firstDate)
    }
}
