/*
 * SiteEntryMerger.merge takes a config entry, the SiteFields the tab loaded, the fields now on
 * disk, an app-level location and whether the database had sites. It layers onto the entry only
 * the fields that differ between the loaded copy and the disk copy.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.SiteEntryConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class SiteEntryMergerTest {
    /**
     * The fields the tab loaded, given by position. The tests only change them through named copy
     * arguments.
     */
    private val loaded = SiteFields("Home", 50.0, 8.0, 100.0, "Europe/Berlin", null, null, 20f, null, "", null)
    private val config = SiteEntryConfig(id = "s1", name = "Home", minAltitudeDeg = 25.0)
    private val app = LocationConfig(latitude = 1.0, longitude = 2.0, siteName = "App")

    @Test
    fun `what changed on disk is layered onto the tab's entry and the rest is kept`() {
        // On disk the name, latitude and linked site id change, the timezone becomes blank and the
        // linked name becomes empty.
        val disk = loaded.copy(siteName = "Ridge", latitude = 51.5, timezoneId = "  ", linkedSiteId = "L", linkedSiteName = "")
        val merged = SiteEntryMerger.merge(config, loaded, disk, app, dbHadSites = true)
        // The blank timezone is not carried into the location. The unchanged longitude of 8.0 is
        // kept.
        assertEquals(LocationConfig(latitude = 51.5, longitude = 8.0, siteName = "Ridge"), merged.location)
        assertEquals("Ridge", merged.name)
        assertEquals(25.0, merged.minAltitudeDeg)
        assertEquals("L", merged.linkedSiteId)
        // An empty linked name is stored as null.
        assertEquals(null, merged.linkedSiteName)
        // When disk equals what was loaded, nothing changed, and the very same config instance
        // comes back.
        assertSame(config, SiteEntryMerger.merge(config, loaded, loaded, app, dbHadSites = true))
    }

    @Test
    fun `a changed altitude and forecast pick follow the disk unless sites exist and the entry had none`() {
        val disk = loaded.copy(minAltitudeDeg = 30f, forecastSource = "7timer")
        assertEquals(30.0, SiteEntryMerger.merge(config, loaded, disk, app, dbHadSites = false).minAltitudeDeg)
        assertEquals("7timer", SiteEntryMerger.merge(config, loaded, disk, app, dbHadSites = false).forecastProviderId)
        // With dbHadSites true, the entry's lack of a forecast source wins over the disk's pick.
        assertEquals(null, SiteEntryMerger.merge(config, loaded, disk, app, dbHadSites = true).forecastProviderId)
    }
}
