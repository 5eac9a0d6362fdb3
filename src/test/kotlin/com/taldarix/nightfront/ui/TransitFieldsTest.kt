/*
 * Each FieldFormatter parse returns an error when it refuses the text and leaves the state
 * unchanged, or returns null and stores the value when it accepts it.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.TransitDarkSetConfig
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class TransitFieldsTest {
    @Test
    fun `the transit form's exposure and peak ceiling are refused outside the dark set and full scale`() = runBlocking {
        val state = AnalysisState(this)
        state.darkSetConfig = TransitDarkSetConfig(exposures = listOf(30, 60))
        // 45 s is refused because the dark set holds only 30 and 60.
        assertNotNull(FieldFormatter.parseExposure(state, "45s"))
        assertNull(state.currentExposure)
        assertNull(FieldFormatter.parseExposure(state, "60 s"))
        assertEquals(60, state.currentExposure)

        // 150% is above full scale.
        assertNotNull(FieldFormatter.parsePercent(state, "150 %"))
        assertNull(FieldFormatter.parsePercent(state, "12.5"))
        // "12.5" is read as a percentage and stored as the fraction 0.125.
        assertEquals(0.125, state.currentPercent)
        // An empty field goes back to the default.
        assertNull(FieldFormatter.parsePercent(state, ""))
        assertNull(state.currentPercent)
    }
}
