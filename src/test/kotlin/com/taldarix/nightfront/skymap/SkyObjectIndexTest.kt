/*
 * Builds a SkyObjectIndex from a CatalogRepository fed by a stubbed download. It checks that one
 * object is found by its Messier, NGC and common names regardless of spacing and case. user.home
 * points at a temp directory during the test and is restored in finally.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.catalog.CatalogRepository
import com.taldarix.nightfront.discovery.CatalogFetchResult
import com.taldarix.nightfront.discovery.CatalogFetcher
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.discovery.CatalogMerger
import com.taldarix.nightfront.discovery.CatalogObject
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class SkyObjectIndexTest {
    /** The catalog download, answered here instead of by OpenNGC and VizieR. */
    private val download = object : CatalogFetcher {
        // Returns one OpenNGC object with a merge report and per-source counts, and never calls
        // progress.
        override suspend fun fetch(progress: (current: Int, total: Int, label: String) -> Unit) = CatalogFetchResult(
            listOf(CatalogObject("OpenNGC", "NGC0224", "Andromeda Galaxy", 10.68, 41.27, "G", identifiers = listOf("M 31"))),
            CatalogMerger.MergeReport(1, 1, emptyList(), emptyList()),
            mapOf("OpenNGC" to 1),
        )
    }

    @Test
    fun `the index built from the downloaded catalog finds an object under any spelling of its names`() = runBlocking {
        val home = System.getProperty("user.home")
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        try {
            val repo = CatalogRepository(CatalogLoader(download))
            // The repository starts empty because nothing has been fetched into the temp home yet.
            assertEquals(emptyList(), repo.objects())
            // The refresh runs on a separate loader, yet the index built from the earlier
            // repository finds the object, so both see the same stored catalog.
            CatalogLoader(download).refreshCatalog { _, _, _ -> }

            val index = SkyObjectIndex.build(repo)
            // The query " m31 " matches despite the outer spaces, lower case and missing space of
            // "M 31".
            val hit = index.lookup(" m31 ")
            assertEquals("Andromeda Galaxy", hit?.displayName)
            assertEquals(SkyObjectLookup.Source.CATALOG, hit?.source)
            // "NGC 224" finds the same entry though the stored name is NGC0224.
            assertEquals(hit, index.lookup("NGC 224"))
            assertEquals(hit, index.lookup("andromeda galaxy"))
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
