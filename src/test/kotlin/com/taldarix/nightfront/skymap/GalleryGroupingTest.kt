/*
 * Sorts three gallery entries with GalleryGrouping.sortEntries under each PostStatus and checks
 * the order. The entries differ in posting time, capture dates, placement RA and title.
 */
package com.taldarix.nightfront.skymap

import kotlin.test.Test
import kotlin.test.assertEquals

class GalleryGroupingTest {
    private fun placed(ra: Double) = Placement(TanWcs(ra, 0.0, 50.5, 50.5, -1e-3, 0.0, 0.0, 1e-3, 100, 100), "astap")

    @Test
    fun `the gallery sorts by posting time, capture date, right ascension and name`() {
        val a = GalleryEntry("a", "beta", 100, 100, placement = placed(200.0), postedAtUtc = "2024-03-01T00:00:00Z",
            captured = CaptureDates("2024-01-01"))
        val b = GalleryEntry("b", "Alpha", 100, 100, placement = placed(10.0), postedAtUtc = "2024-05-01T00:00:00Z")
        val c = GalleryEntry("c", "gamma", 100, 100, captured = CaptureDates("2023-12-01", "2024-02-01"))
        val entries = listOf(a, b, c)
        fun ids(status: PostStatus) = GalleryGrouping.sortEntries(entries, status).map { it.id }
        // "b", posted in May, comes before "a" from March; "c" was never posted and comes last.
        assertEquals(listOf("b", "a", "c"), ids(PostStatus.POSTED))
        // "c", captured from 2023-12-01 to 2024-02-01, comes before "a" at 2024-01-01; "b" has no
        // capture date and comes last.
        assertEquals(listOf("c", "a", "b"), ids(PostStatus.CAPTURED))
        // "b" at RA 10° comes before "a" at 200°; "c" has no placement and comes last.
        assertEquals(listOf("b", "a", "c"), ids(PostStatus.RA))
        assertEquals(listOf("b", "a", "c"), ids(PostStatus.NAME))
    }
}
