/*
 * Saves preferences, reloads them, then merges in a foreign preferences object through the
 * importer, all with user.home pointed at a fresh temp folder that finally restores. The order
 * matters: the import is checked against values saved first, so the merged load must keep the
 * local ones and add the imported ones.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.skymap.AddedSkySurvey
import com.taldarix.nightfront.ui.RemoteServerSettings
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class AppPreferencesStoreTest {
    @Test
    fun `saved preferences reload, and an import from another computer merges into them`() {
        val home = System.getProperty("user.home")
        val tmp = Files.createTempDirectory("home")
        System.setProperty("user.home", tmp.toString())
        try {
            AppPreferencesStore.setSkySurveyName("DSS2")
            AppPreferencesStore.setSkySurveyEnabled("Mellinger", false)
            AppPreferencesStore.setSkySurvey("mine", AddedSkySurvey("mine", "hips", "http://127.0.0.1/mine"))
            RemoteServerSettings.updatePort(5000)
            AppPreferencesStore.setSessionName("light")
            val saved = AppPreferencesStore.load()
            assertEquals("DSS2", saved.skyImagery?.shown)
            assertEquals(listOf("Mellinger"), saved.skyImagery?.off)
            // The entry is looked up under the key RemoteServerSettings.defaultPort() returns, and
            // must hold the port 5000 set above.
            assertEquals(5000, saved.remoteServerByHost.getValue(RemoteServerSettings.defaultPort()).port)
            assertEquals("light", saved.uiTheme)

            val config = PreferencesImporter.configDirectory()
            val foreign = Json.parseToJsonElement(
                """{"aavsoObserverCode":"XYZ","skyImagery":{"added":[{"id":"theirs","kind":"hips","location":"http://127.0.0.1/t"}]}}""",
            ) as JsonObject
            // A null result is what the test expects from a successful save of the foreign object.
            assertEquals(null, PreferencesImporter.savePreferences(foreign, config))
            val result = PreferencesImporter.runImport(config, SingleInstanceLock(tmp.resolve("gui.lock")))
            assertIs<PreferencesImporter.ImportResult.Applied>(result)
            val merged = AppPreferencesStore.load()
            assertEquals("XYZ", merged.aavsoObserverCode)
            // The imported survey "theirs" comes before the locally added "mine", while the
            // locally shown survey survives the merge.
            assertEquals(listOf("theirs", "mine"), merged.skyImagery?.added?.map { it.id })
            assertEquals("DSS2", merged.skyImagery?.shown)
            // A finished import leaves nothing pending in the config folder.
            assertEquals(false, PreferencesImporter.hasPendingImport(config))
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
