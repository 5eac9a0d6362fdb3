package com.taldarix.nightfront.transit

/** An on-device elements row: the catalog elements with their source label and fetch time. */
class ElementsRecord(
    val elements: PlanetElements,
    /** Where the elements come from. */
    val source: String,
    /** The fetch time (UTC); its first ten characters are the date. */
    private val fetchedAtUtc: String,
) {
    /** The fetch date: the first ten characters of [fetchedAtUtc]. */
    val fetchedDate: String get() = fetchedAtUtc.take(10)
}
