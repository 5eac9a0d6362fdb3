package com.taldarix.nightfront.discovery

/**
 * A merged, canonical catalog together with its merge report.
 */
data class CatalogFetchResult(
    val objects: List<CatalogObject>,
    val report: CatalogMerger.MergeReport,
    /** Rows each source contributed before merging. */
    val rowsBySource: Map<String, Int>,
    /** Fetch time in epoch seconds, if known. */
    val fetchedAtEpochSec: Long? = null,
    /** Error message from the store, if any. */
    val storeError: String? = null,
)
