package com.taldarix.nightfront.discovery

/** Star catalogs kept on this computer, tried before the online ones. */
fun interface LocalCatalogSearch {
    /** One attempt for each local catalog, in the order they are to be preferred. */
    suspend fun findCatalogs(raDeg: Double, decDeg: Double, radiusDeg: Double, maxVmag: Double): List<LocalCatalogAttempt>
}
