package com.taldarix.nightfront.catalog

import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.model.DeepSkyObject

/**
 * The object catalog the main window hands to its screens: the downloaded catalogs (OpenNGC and
 * the VizieR tables, from their cache) and SIMBAD for the names they lack.
 */
class CatalogRepository(
    private val loader: CatalogLoader = CatalogLoader(),
    val resolver: SimbadResolver = SimbadResolver.createResolver(),
) {
    /** The cached catalog's objects; empty until the catalogs were downloaded once. */
    fun objects(): List<CatalogObject> = loader.loadCachedCatalog()?.objects ?: emptyList()

    /** [name] resolved through SIMBAD (cache first); null when unknown. */
    suspend fun resolve(name: String): DeepSkyObject? = resolver.resolve(name)
}
