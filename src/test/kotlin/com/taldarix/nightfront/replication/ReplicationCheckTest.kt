/*
 * Lays out a corpus folder with one rig input and runs ReplicationCheck twice: with the real
 * user.home it expects exit 1, then with user.home pointed at a _home folder inside the check's
 * directory it expects exit 0 and written artifacts. The JVM-wide user.home, default locale and
 * replication properties are saved first and restored or cleared in the finally block, so later
 * tests see them as before.
 */
package com.taldarix.nightfront.replication

import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Main's --check-replication: refused unless user.home is the check's own folder, else one corpus input solved and written. */
class ReplicationCheckTest {
    private val rig = """
        {"location": {"latitude": 50.0, "longitude": 10.0, "timezoneId": "UTC"},
         "nightDate": "2026-01-15", "forecastProviderId": "stub",
         "targets": [
           {"name": "NGC 7000", "raDeg": 314.7, "decDeg": 44.3, "targetId": "t-1",
            "filters": [{"type": "Ha", "subframes": 12, "exposureSeconds": 300}]},
           {"name": "IC 1396", "raDeg": 324.7, "decDeg": 57.5,
            "filters": [{"type": "L", "subframes": 10, "exposureSeconds": 120}]}
         ]}
    """.trimIndent()

    @Test
    fun `the check is refused outside its own home and writes the corpus subset inside it`() {
        val dir = Files.createTempDirectory("replication").toFile()
        File(dir, "corpus/inputs").mkdirs()
        File(dir, "corpus/inputs/rig.json").writeText(rig)
        // With user.home untouched the check refuses and returns 1.
        assertEquals(1, ReplicationCheck.runCheck(dir))
        val home = System.getProperty("user.home")
        val locale = Locale.getDefault()
        // These properties are cleared afterward so none set during the run leaks into later
        // tests.
        val keys = listOf("seed", "fixedGenerations", "population").map { "nightfront.replication.$it" } + "nightfront.forecast.keylessDefault"
        // Pointing user.home at _home inside dir is what lets the second run proceed.
        System.setProperty("user.home", File(dir, "_home").canonicalPath)
        try {
            // The report text is the failure message, so a nonzero exit shows why the check
            // failed.
            assertEquals(0, ReplicationCheck.runCheck(dir), File(dir, "report.txt").readText())
        } finally {
            System.setProperty("user.home", home)
            Locale.setDefault(locale)
            keys.forEach { System.clearProperty(it) }
        }
        // The single-threaded front goes under corpus/ga and the round-tripped app state under
        // corpus/appstate, both in a folder named after the input.
        assertTrue(File(dir, "corpus/ga/rig/front-st.txt").isFile)
        assertTrue(File(dir, "corpus/appstate/rig/roundtrip/rig.json").isFile)
    }
}
