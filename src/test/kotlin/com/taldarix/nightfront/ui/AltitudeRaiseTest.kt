/*
 * Checks the Altitude page's view of the configured sites. It covers the entries built from them,
 * each site's altitude floor together with whether a custom horizon holds it, and raising one
 * site's floor through the controller.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.SiteEntryConfig
import com.taldarix.nightfront.model.HorizonPoint
import com.taldarix.nightfront.model.HorizonProfile
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class AltitudeRaiseTest {
    @Test
    fun `the Altitude page's sites, their floors, and a raise at one site`() = runBlocking {
        val state = AnalysisState(this)
        val ridge = HorizonProfile(listOf(HorizonPoint(0.0, 25.0), HorizonPoint(180.0, 30.0)))
        state.edit {
            it.copy(
                sites = listOf(
                    SiteEntryConfig(id = "a", name = "Home", location = LocationConfig(50.0, 8.0), minAltitudeDeg = 20.0),
                    SiteEntryConfig(id = "b", name = "Ridge", location = LocationConfig(46.0, 7.0), horizon = ridge),
                ),
            )
        }
        assertEquals(listOf("Home", "Ridge"), state.toNinaEntries().map { it.name })
        assertEquals(46.0, state.toNinaEntries()[1].latDeg)
        // Home gives its own minAltitudeDeg of 20 and false, because it has no horizon profile.
        assertEquals(20.0 to false, state.horizonAltitude("Home"))
        // A custom horizon holds the floor at Ridge: the page offers no Apply there.
        assertEquals(true, state.horizonAltitude("Ridge").second)

        // The raise lands on the Home site only. The session-wide minimum stays at 20, and the
        // notice says the change lasts only until Save keeps it.
        state.controller.raiseMinAltitude("Home", 35)
        assertEquals(35.0 to false, state.horizonAltitude("Home"))
        assertEquals(20.0, state.session.criteria.minAltitudeDeg)
        assertEquals("Min Altitude at Home set to 35°. Save keeps it.", state.controller.notice)
    }
}
