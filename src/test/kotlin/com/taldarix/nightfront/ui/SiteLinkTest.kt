/*
 * linkTo copies a saved SiteConfig's values into the state and records its id. isDivergedFrom
 * compares the current values with that site, and buildSiteConfig rebuilds a SiteConfig from the
 * current values under the linked id.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.SiteConfig
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SiteLinkTest {
    @Test
    fun `a config linked to a saved site follows it until a value is changed`() = runBlocking {
        val state = AnalysisState(this)
        val site = SiteConfig(id = "s1", siteName = "Dark field", latitude = 45.5, longitude = -110.25, elevationMeters = 1500.0, timezoneId = "America/Denver")
        state.linkTo(site)
        assertEquals("s1", state.linkedSiteId)
        assertEquals(45.5, state.siteLatitude)
        assertFalse(state.isDivergedFrom(site))
        state.edit { it.copy(location = it.location.copy(latitude = 46.0)) }
        assertTrue(state.isDivergedFrom(site))
        // Only the edited latitude differs, so the built config equals the site with 46.0 swapped
        // in.
        assertEquals(site.copy(latitude = 46.0), state.buildSiteConfig())
    }
}
