/*
 * Covers the session's site list. A saved config added beside the config's own location becomes a
 * viewed site; rows reports which site is home and which is viewed; removeSite refuses the home
 * site. The second test shows that the viewed site's location and forecast source drive the state
 * and the plan built from the session once that site is home.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.SiteConfig
import com.taldarix.nightfront.app.SiteEntryConfig
import com.taldarix.nightfront.app.buildSession
import com.taldarix.nightfront.forecast.ForecastFactory
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SiteListTest {
    /**
     * The two entries differ in latitude, 48 and 40, so siteLatitude shows which one is being
     * viewed.
     */
    private val home = SiteEntryConfig(id = "home", name = "Backyard", location = LocationConfig(48.0, 11.0))
    private val dark = SiteEntryConfig(id = "dark", name = "Dark site", location = LocationConfig(40.0, -3.0))

    @Test
    fun `a site is added beside the config's own site, which is home and stays until another is made home`() = runBlocking {
        val state = AnalysisState(this)
        state.edit { it.copy(location = LocationConfig(48.0, 11.0, siteName = "Backyard")) }
        // Applying a saved config adds it as a second site and switches the view to it, which the
        // row flags and the latitude of 40.0 confirm.
        state.applySavedConfig(SiteConfig(id = "lib1", siteName = "Dark field", latitude = 40.0, longitude = -3.0))
        val rows = SiteScreenState.rows(state.session, state.viewedSiteId)
        assertEquals(listOf(Triple("Backyard", true, false), Triple("Dark field", false, true)), rows.map { Triple(it.name, it.isHome, it.isViewed) })
        assertEquals(40.0, state.siteLatitude)
        val (own, added) = rows
        // A non-null result is the refusal to remove the home site. After home moves to the added
        // site, the same call returns null and the site is gone.
        assertNotNull(state.removeSite(own.id))
        state.edit { it.copy(homeSiteId = added.id) }
        assertNull(state.removeSite(own.id))
        assertEquals(listOf(added.id), state.session.sites!!.map { it.id })
    }

    @Test
    fun `a viewed site's location and forecast source are its own, and the plan at it uses them`() = runBlocking {
        val state = AnalysisState(this)
        state.edit { it.copy(sites = listOf(home, dark), homeSiteId = "home") }
        assertNull(state.switchSite("dark"))
        assertEquals(40.0, state.siteLatitude)
        // The forecast source is set to none on both sides, and the site entry's elevation is set
        // to 900.
        state.editSite({ it.copy(forecastProviderId = "none") }, { it.copy(forecastProviderId = "none", location = it.location!!.copy(elevationMeters = 900.0)) })
        // The factory is asked with the viewed site's coordinates and the session's provider id,
        // and it yields no forecast.
        assertTrue(ForecastFactory.create(state.siteLatitude, state.siteLongitude, state.session.forecastProviderId).isNone)
        state.edit { it.copy(homeSiteId = "dark") }
        // With the dark site now home, the session built from the config carries its provider of
        // none and its elevation of 900.
        val plan = buildSession(state.session, null, null)
        assertEquals("none" to 900.0, plan.config.forecastProviderId to plan.location.elevationMeters)
        // The home entry still holds latitude 48.0, so editing the viewed site left the other
        // entry alone.
        assertEquals(48.0, state.session.sites!!.first { it.id == "home" }.location!!.latitude)
    }
}
