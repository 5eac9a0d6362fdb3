package com.taldarix.nightfront.discovery

/** Downloads the deep-sky catalog, reporting progress along the way. */
interface CatalogFetcher {
    /**
     * progress receives the current step, the total and a label.
     */
    suspend fun fetch(progress: (current: Int, total: Int, label: String) -> Unit): CatalogFetchResult
}
