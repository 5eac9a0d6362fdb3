package com.taldarix.nightfront.processing

import java.time.Instant

/** Secondary ordering by header DATE-OBS, newest first; a missing instant counts as the minimum instant. */
internal class ThenByInstantComparator<T>(
    private val base: Comparator<CatalogEntry>,
    ) : Comparator<CatalogEntry> {
    public override fun compare(a: CatalogEntry, b: CatalogEntry): Int {
        val c: Int = base.compare(a, b)
        if (c != 0) {
            return c
        }
        val tb: Instant? = ImageGrouping.describeEntry(b).header.dateObs
        val ta: Instant? = ImageGrouping.describeEntry(a).header.dateObs
        // Passing b before a puts newer instants first; a null becomes Instant.MIN and therefore
        // sorts last.
        return compareValues(tb ?: Instant.MIN, ta ?: Instant.MIN)
    }
}
