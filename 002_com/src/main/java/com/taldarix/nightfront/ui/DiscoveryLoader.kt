package com.taldarix.nightfront.ui

import com.taldarix.nightfront.discovery.LocalCatalogAttempt

/**
 * Runs a catalog load for the given source key through the processing gate
 * and returns its result.
 */
internal object DiscoveryLoader {
    /**
     * sourceKey is handed to the gate as its key, and the gate's result is returned directly.
     */
    suspend fun start(
        sourceKey: String,
        load: suspend () -> List<LocalCatalogAttempt>,
    ): List<LocalCatalogAttempt>? =
        ProcessingGate.runExclusive(sourceKey, load)
}
