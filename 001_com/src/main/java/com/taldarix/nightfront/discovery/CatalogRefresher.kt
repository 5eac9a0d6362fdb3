package com.taldarix.nightfront.discovery

import java.time.Instant

/**
 * Reads/writes the catalog cache ([CatalogStore]) and drives a fresh download ([loader]).
 */
class CatalogRefresher(private val loader: CatalogLoader = DefaultCatalogLoader()) {
    /**
     * The same list is stored with each save and passed to each cache load.
     */
    private val sourceNames: List<String> = listOf("OpenNGC") + CatalogSources.all().map { it.label }

    /** Loads the cached catalog for the current source list. */
    fun getCachedCatalog(): CatalogStore.CachedCatalog? = CatalogStore.loadCachedCatalog(sourceNames)

    suspend fun refreshCatalog(onProgress: (stage: Int, total: Int, source: String) -> Unit): CatalogDownloadResult {
        val dl = loader.loadCatalog(onProgress)
        // The timestamp is taken after the download completes, not when it started.
        val fetchedAt = Instant.now().epochSecond
        val cache = CatalogStore.CachedCatalog(
            schemaVersion = 2,
            sources = sourceNames,
            fetchedAtEpochSec = fetchedAt,
            catalog = dl.catalog,
        )
        val path = CatalogStore.saveCatalog(cache)
        // The returned result carries the same fetchedAt that was written to the cache, plus the
        // saved path.
        return dl.copy(fetchedAtEpochSec = fetchedAt, cachePath = path)
    }
}
