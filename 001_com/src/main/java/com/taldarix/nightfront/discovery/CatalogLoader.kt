package com.taldarix.nightfront.discovery

/**
 * Downloads a fresh catalog, reporting progress through `onProgress`. [DefaultCatalogLoader] is the
 * implementation [CatalogRefresher] uses by default.
 */
interface CatalogLoader {
    /**
     * Progress is reported as a stage out of total, with a source label.
     */
    suspend fun loadCatalog(onProgress: (stage: Int, total: Int, source: String) -> Unit): CatalogDownloadResult
}
