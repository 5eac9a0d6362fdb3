/*
 * Orders review rows alphabetically by their sorted, joined file names, so rows within one night
 * get a stable order.
 */
package com.taldarix.nightfront.processing

internal class FileNameComparator : Comparator<ReviewEngine.ReviewRow> {
    override fun compare(first: ReviewEngine.ReviewRow, second: ReviewEngine.ReviewRow): Int =
        with(ArchiveDialogs) { first.build.fileNames().compareTo(second.build.fileNames()) }
}
