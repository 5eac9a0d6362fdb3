/*
 * Runs ConfigFileUpdater over a temp session file that carries keys no model knows. One test
 * checks that a written edit keeps those keys; the other checks that a file declaring an unknown
 * schema feature, or a decision to refuse, leaves the file byte for byte as it was.
 */
package com.taldarix.nightfront.app

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ConfigFileUpdaterTest {
    /**
     * [extra] is pasted inside the root object after "futureKnob":7, so it must start with a
     * comma. The nested "horizonNote" and the root "futureKnob" are the keys the models lack.
     */
    private fun configFile(extra: String): java.io.File {
        val file = Files.createTempFile("session", ".json").toFile()
        file.writeText(
            """{"location":{"latitude":45.5,"longitude":-73.6,"horizonNote":"trees"},"nightDate":"2026-12-16",
               "targets":[],"futureKnob":7$extra}"""
        )
        file.deleteOnExit()
        return file
    }

    @Test
    fun `an edit is written and the keys the models don't know stay in the file`() {
        val file = configFile("")
        val result = ConfigFileUpdater.update(file, SessionConfigFeatures.SectionKeys) {
            ConfigFileUpdater.Decision.Write(it.copy(nightDate = "2026-12-17"), "moved the night")
        }
        assertIs<ConfigFileUpdater.WriteResult.Written>(result)
        val written = Json.parseToJsonElement(file.readText()).jsonObject
        assertEquals("2026-12-17", written.getValue("nightDate").jsonPrimitive.content)
        assertEquals(7, written.getValue("futureKnob").jsonPrimitive.int)
        assertEquals("trees", written.getValue("location").jsonObject.getValue("horizonNote").jsonPrimitive.content)
        // "criteria" was not in the input, so the written file gains that section while keeping
        // the unknown keys.
        assertTrue(written.containsKey("criteria"))
    }

    @Test
    fun `a file with features from a newer version, or a refused edit, is left untouched`() {
        val newer = configFile(""","schemaFeatures":["warp-drive"]""")
        val before = newer.readText()
        val refused = ConfigFileUpdater.update(newer, SessionConfigFeatures.SectionKeys) {
            ConfigFileUpdater.Decision.Write(it, "no-op")
        }
        // The edit is a no-op Write, yet the "warp-drive" feature alone fails the update, and its
        // message names the feature.
        assertIs<ConfigFileUpdater.WriteResult.Failed>(refused)
        assertTrue(refused.message.contains("warp-drive"))
        assertEquals(before, newer.readText())

        val file = configFile("")
        val text = file.readText()
        val declined = ConfigFileUpdater.update(file, SessionConfigFeatures.SectionKeys) {
            ConfigFileUpdater.Decision.Refuse("nothing to change")
        }
        // A Refuse decision becomes Failed carrying the same message, and the file text stays
        // unchanged.
        assertEquals(ConfigFileUpdater.WriteResult.Failed("nothing to change"), declined)
        assertEquals(text, file.readText())
    }
}
