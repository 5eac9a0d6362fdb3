/*
 * Checks SkyObjectLookup's order. Names are tried against the catalog list first, and only misses
 * go to the ObjectResolver, whose hits come back tagged SIMBAD.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SkyObjectLookupTest {
    @Test
    fun `a name is looked up in the catalog index first, then handed to the resolver`() {
        val m31 = CatalogObject("Messier", "M31", "Andromeda Galaxy", 10.68, 41.27, "G", identifiers = listOf("NGC 224"))
        // Records every name handed to the resolver, so the final check shows catalog hits never
        // reach it.
        val asked = mutableListOf<String>()
        val lookup = SkyObjectLookup({ listOf(m31) }, ObjectResolver { name ->
            asked += name
            if (name == "Barnard's Loop") GalleryObject(name, 86.0, -1.0) else null
        })
        // Spacing, leading zeros, case and the common name all match M31 from the catalog.
        for (name in listOf("m 31", "M031", "ngc224", " andromeda galaxy ")) {
            val hit = lookup.lookup(name)
            assertEquals(SkyObjectLookup.Source.CATALOG, hit?.source, name)
            assertEquals(41.27, hit?.decDeg)
        }
        // The resolver receives the name with its leading space trimmed.
        assertEquals(SkyObjectLookup.Result("Barnard's Loop", 86.0, -1.0, SkyObjectLookup.Source.SIMBAD), lookup.lookup(" Barnard's Loop"))
        assertNull(lookup.lookup("nothing"))
        // A blank name returns null, and the final check of asked shows it never reached the
        // resolver.
        assertNull(lookup.lookup("   "))
        assertEquals(listOf("Barnard's Loop", "nothing"), asked)
    }
}
