/*
 * Checks the site library that AppPrefs keeps under the user's home directory. Upsert, rename,
 * load, merge and remove all go through the same sites file, and a merge reports how many sites it
 * added, replaced and kept.
 */
package com.taldarix.nightfront.app

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class SiteLibraryTest {
    @Test
    fun `sites are kept in sites json, and a merge adds, replaces on request and keeps keys`() {
        val home = System.getProperty("user.home")
        // user.home is pointed at a fresh temporary directory so the sites file is written there;
        // the finally block puts the old value back.
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        try {
            AppPrefs.upsertSite(SiteConfig("backyard", "Backyard", 45.5, -73.6, apiKey = "K"))
            AppPrefs.upsertSite(SiteConfig("dark", "Dark site", 46.0, -74.0))
            AppPrefs.renameSite("dark", "Dark sky site")
            assertEquals(listOf("Backyard", "Dark sky site"), AppPrefs.loadSites().map { it.siteName })

            val incoming = listOf(
                SiteConfig("backyard", "Backyard (new)", 45.5, -73.6),
                SiteConfig("dark", "Dark (theirs)", 46.0, -74.0),
                SiteConfig("cabin", "Cabin", 47.0, -75.0),
            )
            // Only backyard is listed for overwrite, so it is replaced while dark keeps its local
            // name and cabin is added. The replaced entry still keeps apiKey K, which the incoming
            // entry lacks.
            val merged = AppPrefs.mergeSites(incoming, overwrite = setOf("backyard"))
            assertEquals(AppPrefs.SiteLibrary.SitesApplied(added = 1, replaced = 1, kept = 1), merged)
            val sites = AppPrefs.loadSites().associateBy { it.siteId }
            assertEquals("Backyard (new)", sites.getValue("backyard").siteName)
            assertEquals("K", sites.getValue("backyard").apiKey)
            assertEquals("Dark sky site", sites.getValue("dark").siteName)

            AppPrefs.removeSite("cabin")
            assertEquals(setOf("backyard", "dark"), AppPrefs.loadSites().map { it.siteId }.toSet())
            Files.writeString(AppPrefs.getSitesPath(), "{broken")
            // A merge over a sites file that does not parse returns SitesRejected.
            assertIs<AppPrefs.SiteLibrary.SitesRejected>(AppPrefs.mergeSites(incoming, emptySet()))
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
