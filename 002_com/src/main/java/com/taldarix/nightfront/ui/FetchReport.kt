package com.taldarix.nightfront.ui

/** Summary of a catalog fetch. */
class FetchReport(
    /** Where the catalog came from. */
    val source: String,
    /** UTC timestamp of the fetch. */
    private val fetchedAtUtc: String,
    /** Number of planets in the catalog. */
    val planetCount: Int,
    /** Skip reason → count. */
    val skipped: Map<String, Int>,
) {
    /** The day part of [fetchedAtUtc]. */
    val fetchedDate: String get() = fetchedAtUtc.take(10)
}
