package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.catalog.SimbadResolver
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** Gallery name lookups go through the catalog resolver. A lookup that does not finish
 * within the timeout resolves to `null`. */
internal fun interface ObjectResolver {
    fun resolve(name: String): GalleryObject?

    companion object {
        // A catalog miss and a timeout both yield null. The result keeps the queried name rather
        // than a catalog name.
        internal fun of(catalog: SimbadResolver, timeoutMs: Long = 20_000): ObjectResolver =
            ObjectResolver { name ->
                // Blocks the calling thread until the lookup completes or times out.
                runBlocking { withTimeoutOrNull(timeoutMs) { catalog.resolve(name) } }
                    ?.let { GalleryObject(name, it.raDeg, it.decDeg) }
            }
    }
}
