/*
 * Suspending wrapper that hands its stored CatalogLoader to CatalogViewModel.downloadCatalog
 * whenever runSuspend is called.
 */
package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.ui.CatalogViewModel

private class DiscoveryLoadCoroutine(
    private val loader: CatalogLoader
) {
    suspend fun runSuspend() {
        CatalogViewModel.downloadCatalog(loader)
    }
}
