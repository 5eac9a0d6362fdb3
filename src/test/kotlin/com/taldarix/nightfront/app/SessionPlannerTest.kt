/*
 * Checks how buildSession chooses where a night is planned. With no location it takes the config's
 * home site, and with a location it takes a config site lying near it. Otherwise it uses the
 * location and horizon passed in and adds a note saying why no site matched. The home site's
 * minimum altitude carries over as the floor, while horizonSource follows where the horizon came
 * from.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.HorizonPoint
import com.taldarix.nightfront.model.HorizonProfile
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SessionPlannerTest {
    private val horizon = HorizonProfile(listOf(HorizonPoint(0.0, 15.0), HorizonPoint(180.0, 25.0)))
    private val home = SiteEntryConfig(id = "home", name = "Backyard", location = LocationConfig(48.0, 11.0), horizon = horizon, minAltitudeDeg = 25.0)
    private val away = SiteEntryConfig(id = "dark", name = "Dark site", location = LocationConfig(40.0, -3.0))
    private val config = SessionConfig(location = LocationConfig(0.0, 0.0), nightDate = "2026-01-15", targets = emptyList(),
        sites = listOf(home, away), homeSiteId = "home")

    @Test
    fun `a session plans at the home site, at the site near NINA's location, or at that location itself`() {
        val atHome = buildSession(config, null, null)
        assertEquals("home" to 48.0, atHome.siteId to atHome.location.latitude)
        assertEquals(25.0, atHome.optimizationCriteria!!.minAltitudeDeg)
        assertEquals("config", atHome.horizonSource)

        // The dark site keeps the home site's floor but brings no horizon of its own.
        val near = buildSession(config, GeoPoint(40.01, -3.0), null)
        assertEquals("dark" to -3.0, near.siteId to near.location.longitude)
        assertEquals(25.0, near.optimizationCriteria!!.minAltitudeDeg)
        assertNull(near.horizonSource)

        // The point at 10°, 10° is far from both sites, so the location and horizon given here are
        // used, with the UTC zone.
        val elsewhere = buildSession(config, GeoPoint(10.0, 10.0), horizon, ZoneId.of("UTC"))
        assertEquals(null to "cli", elsewhere.siteId to elsewhere.source)
        assertEquals(10.0, elsewhere.location.latitude)
        assertEquals("cli", elsewhere.horizonSource)
        assertTrue(elsewhere.notes.single().startsWith("No site in this config is within 10 km"))

        val noHome = config.copy(homeSiteId = "gone")
        // dropLast(1) leaves out the trailing note, so only the missing-home note is compared.
        assertEquals(listOf("The home site gone is not among this config's sites, so no site is taken as home."), buildSession(noHome, null, null).notes.dropLast(1))
    }
}
