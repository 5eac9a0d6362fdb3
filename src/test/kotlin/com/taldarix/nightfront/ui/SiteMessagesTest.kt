/*
 * LastPlannedSite.loadFrom reads the plan file in the config's directory, returning null while
 * none exists. SiteMessages.plannedSiteStatus words that record against the config's sites, the
 * home id and the viewed id. The flag in LastPlannedNote is true in each case here where the
 * planned site is not the one being viewed.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.SiteEntryConfig
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SiteMessagesTest {
    /**
     * The dark site's name is blank, which triggers the fallback name.
     */
    private val sites = listOf(SiteEntryConfig(id = "home", name = "Backyard"), SiteEntryConfig(id = "dark", name = " "))

    @Test
    fun `the site a rig last planned at, read beside the config, is worded against the config's sites`() {
        val dir = Files.createTempDirectory("plan").toFile()
        val config = dir.resolve("rig.json")
        assertNull(LastPlannedSite.loadFrom(config))
        // The plan file has a fixed name in the config's folder, and loadFrom finds it from the
        // config's path alone.
        dir.resolve("NightFrontPlan.json").writeText(
            """{"NightFrontSiteLatitude":-12.34,"NightFrontSiteLongitude":45.6,"NightFrontSiteId":"dark"}""",
        )
        val last = LastPlannedSite.loadFrom(config)!!
        // A blank name falls back to "Site".
        assertEquals(LastPlannedNote("Rig last planned at Site", true), SiteMessages.plannedSiteStatus(last, sites, "home", "home"))
        assertEquals(LastPlannedNote("Rig last planned here", false), SiteMessages.plannedSiteStatus(last, sites, "home", "dark"))
        // No site id: the home site; a CLI plan is always named by its coordinates.
        assertEquals("Rig last planned here", SiteMessages.plannedSiteStatus(last.copy(siteId = null), sites, "home", "home")?.text)
        // Latitude -12.34 is worded as 12.3° S and longitude 45.6 as 45.6° E, each with one
        // decimal and the sign turned into a hemisphere letter.
        assertEquals(
            LastPlannedNote("Rig last planned at an unlisted site (NINA profile, 12.3° S, 45.6° E)", true),
            SiteMessages.plannedSiteStatus(last.copy(source = "cli"), sites, "home", "dark"),
        )
        // An id that matches none of the config's sites is reported with its coordinates and
        // flagged against the viewed home site.
        assertEquals(
            "Rig last planned at a site not in this config (12.3° S, 45.6° E)",
            SiteMessages.plannedSiteStatus(last.copy(siteId = "gone"), sites, "home", "home")?.text,
        )
    }
}
