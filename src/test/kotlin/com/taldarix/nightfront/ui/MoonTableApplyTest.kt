/*
 * Checks that AnalysisState.applyMoonTable writes a built moon table into a named moon profile and
 * replaces the profile's earlier table for the same site key. It also checks that isTableInForce
 * and MoonProfileResolver then find the new table.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.MoonProfileConfig
import com.taldarix.nightfront.app.MoonProfileResolver
import com.taldarix.nightfront.app.MoonTableConfig
import com.taldarix.nightfront.ninalog.AltitudeSite
import com.taldarix.nightfront.ninalog.MoonReportBuilder
import com.taldarix.nightfront.ninalog.MoonTableBuild
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class MoonTableApplyTest {
    @Test
    fun `an applied moon table replaces its site's table, is in force and plans`() = runBlocking<Unit> {
        val state = AnalysisState(this)
        // An earlier table for site key home and filter L, which the applied one must replace.
        val older = MoonTableConfig(siteKey = "home", filters = listOf("L"), kind = "model")
        state.edit { it.copy(moonProfiles = listOf(MoonProfileConfig("Broad", 60.0, 7.0, tables = listOf(older)))) }
        val cells = MoonReportBuilder.moonGrid(2.0, 30.0, 0.8)
        val build = MoonTableBuild(AltitudeSite(null, "Home", 45.0, 10.0), "home", listOf("L"), 30.0, 0.8, 12, cells, cells, cells)
        // Before the apply, the profile holds only the older table, so the build is not in force.
        assertFalse(isTableInForce(state, "Broad", build))

        state.applyMoonTable("Broad", build)

        val profile = state.session.moonProfiles.single()
        // One table, not two: the new build replaced the older one for home and was not added
        // beside it.
        assertEquals(1, profile.tables.size)
        assertTrue(isTableInForce(state, "Broad", build))
        // The planner reads the written record back as the profile's table for that site.
        assertNotNull(MoonProfileResolver.resolveProfile(profile, "home") { }.table)
    }
}
