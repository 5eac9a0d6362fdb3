/*
 * Checks that AppSkyImageryStore writes each survey change to the app preferences: adding,
 * selecting, disabling and removing a survey.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.AddedSkySurvey
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class SkyImageryStoreTest {
    @Test
    fun `a survey added, shown, turned off and removed is kept in the app preferences`() {
        val home = System.getProperty("user.home")
        // A temporary user.home keeps the preferences written here apart from the real ones, and
        // the finally block restores it.
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        try {
            val store = SkyImageryStore.AppSkyImageryStore
            store.addSurvey("mine", AddedSkySurvey("mine", "hips", "http://127.0.0.1/mine"))
            store.selectSurvey("mine")
            store.setSurveyEnabled("DSS2", false)
            assertEquals("mine", store.activeSurvey)
            assertEquals(listOf("mine"), store.preferences.added?.map { it.id })
            // Turning off a built-in survey records its id in the off list, separate from the list
            // of added surveys.
            assertEquals(listOf("DSS2"), store.preferences.off)

            store.removeSurvey("mine")
            // Removal may leave added as null, so orEmpty makes the assertion hold in both cases.
            assertEquals(emptyList(), store.preferences.added.orEmpty())
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
