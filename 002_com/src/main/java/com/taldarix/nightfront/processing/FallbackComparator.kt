/*
 * Applies the inner comparator and, only on a tie, orders by sorted file names, so equally dated
 * archived entries still get a stable order.
 */
package com.taldarix.nightfront.processing

internal class FallbackComparator(private val inner: Comparator<ArchiveDialogs.ArchivedEntry>
) : Comparator<ArchiveDialogs.ArchivedEntry> {
    override fun compare(first: ArchiveDialogs.ArchivedEntry, second: ArchiveDialogs.ArchivedEntry): Int =
        inner.compare(first, second)
            .takeIf { it != 0 }
            ?: with(ArchiveDialogs) { first.build.fileNames().compareTo(second.build.fileNames()) }
}
