/*
 * Resolves a name through SIMBAD served by a local HTTP stub. A TAP reply with one row yields a
 * GalleryObject carrying the name the user typed, not the reply's main_id. A reply with only a
 * header row yields null.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.catalog.SimbadCache
import com.taldarix.nightfront.catalog.SimbadClient
import com.taldarix.nightfront.catalog.SimbadResolver
import com.taldarix.nightfront.forecast.LocalHttp
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ObjectResolverTest {
    @Test
    fun `a gallery object is found by name through SIMBAD and keeps the typed name`() {
        val csv = "main_id,ra,dec,otype,galdim_majaxis,B,V\nM  42,83.8221,-5.3911,HII,66.0,,4.0\n"
        // The cache file sits in a fresh temp directory, so no stored answer exists before the
        // first lookup.
        val cache = SimbadCache(Files.createTempDirectory("simbad").resolve("simbad_cache.json"))
        LocalHttp(200, csv).use { server ->
            System.setProperty("nightfront.simbad.tap.url", server.url)
            try {
                val resolver = ObjectResolver.of(SimbadResolver(SimbadClient(), cache))
                // The reply names "M  42", but the result keeps "Orion Nebula" with the reply's
                // coordinates.
                assertEquals(GalleryObject("Orion Nebula", 83.8221, -5.3911), resolver.resolve("Orion Nebula"))
            } finally {
                System.clearProperty("nightfront.simbad.tap.url")
            }
        }
        LocalHttp(200, "main_id,ra,dec\n").use { server ->
            System.setProperty("nightfront.simbad.tap.url", server.url)
            try {
                assertNull(ObjectResolver.of(SimbadResolver(SimbadClient(), cache)).resolve("nothing here"))
            } finally {
                System.clearProperty("nightfront.simbad.tap.url")
            }
        }
    }
}
