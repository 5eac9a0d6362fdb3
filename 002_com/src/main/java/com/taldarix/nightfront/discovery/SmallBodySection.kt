package com.taldarix.nightfront.discovery

import kotlinx.serialization.Serializable

/**
 * One fetched set of small-body rows of a given [kind], with the query
 * bounds it was fetched under and how many rows were skipped.
 */
@Serializable
data class SmallBodySection(
    val kind: String,
    val fetchedAtUtc: String,
    private val bounds: QueryBounds,
    val skipped: Int = 0,
    val rows: List<SmallBodyRow>,
) {
    /** True when [bounds] differ from the default bounds for [kind]. */
    val hasCustomBounds: Boolean
        get() = bounds != SmallBodyFetcher.bounds(kind)
}
