package com.taldarix.nightfront.discovery

import java.time.Instant

/** Loads the cached catalog and downloads fresh catalogs through a
 *  [CatalogFetcher].
 */
class CatalogLoader(
    private val fetcher: CatalogFetcher = VizierCatalogLoader()
) {
    /**
     * The list is stored with each saved cache and passed to loadMatching, so adding or renaming a
     * parser changes it.
     */
    private val sourceNames: List<String> =
        listOf("OpenNGC") + catalogs.map { it.label }

    companion object {
        @JvmField
        var requestCount = 0
    }

    /** Reads the disk cache for the current source names and returns it. */
    fun loadCachedCatalog(): CatalogStore.CachedCatalog? =
        CatalogStore.loadMatching(sourceNames)

    /** Downloads and parses every source, then saves the result to the disk
     *  cache. The returned result carries the fetch time and any error from
     *  saving the cache. */
    suspend fun refreshCatalog(
        progress: (current: Int, total: Int, label: String) -> Unit
    ): CatalogFetchResult {
        val result = fetcher.fetch(progress)
        // The time is taken after the fetch finishes.
        val fetchedAtEpochSec = Instant.now().epochSecond
        val cached = CatalogStore.CachedCatalog(
            schemaVersion = 2,
            sourceLabels = sourceNames,
            fetchedAtEpochSec = fetchedAtEpochSec,
            objects = result.objects
        )
        // A save error goes back in the result, so the fetched objects still reach the caller.
        val storeError = CatalogStore.saveCatalog(cached)
        return result.copy(fetchedAtEpochSec = fetchedAtEpochSec, storeError = storeError)
    }
}
