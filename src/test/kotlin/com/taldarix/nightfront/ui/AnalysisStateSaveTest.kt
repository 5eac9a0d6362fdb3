/*
 * Exercises AnalysisState's file handling: a save with its Result callback, detection of edits
 * made on disk by another program, reload, refusal to overwrite a file that carries a schema
 * feature this build does not know, and copy-to-file followed by a load into a second tab. save
 * returns a Job, and each test joins it before reading the callback's result.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.TargetConfig
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AnalysisStateSaveTest {
    @Test
    fun `a config saved and read back, and a save over a file changed on disk`() = runBlocking {
        val file = Files.createTempFile("config", ".json").toFile()
        val state = AnalysisState(this)
        state.name = "Refractor"
        // Any edit after creation counts as unsaved until a save succeeds.
        assertEquals(TriState.Yes, state.unsavedChanges())
        var result: Result<Unit>? = null
        state.save(file) { result = it }.join()
        assertTrue(result!!.isSuccess)
        assertEquals(TriState.No, state.unsavedChanges())

        // Another program adds a reservation; this tab's save is refused until overwrite is confirmed.
        file.writeText(file.readText().trimEnd().removeSuffix("}") + ",\"reservations\":[{\"id\":\"r1\"}]}")
        // The impact counts one added reservation and nothing else.
        assertEquals(ReservationOverwriteImpact(1, 0, 0), state.diskChanges(file))
        state.name = "Reflector"
        state.save(file) { result = it }.join()
        assertIs<FileChangedException>(result!!.exceptionOrNull())
        // The second argument confirms the overwrite, so this save goes through.
        state.save(file, true) { result = it }.join()
        assertTrue(result!!.isSuccess)

        state.name = "Edited"
        // Null means the reload worked. It discards the unsaved name "Edited" and restores the
        // name last written.
        assertNull(state.reloadFromDisk())
        assertEquals("Reflector", state.name)
        assertEquals(TriState.No, state.unsavedChanges())
    }

    @Test
    fun `a file of a newer NightFront is not written over`() = runBlocking {
        val file = Files.createTempFile("config", ".json").toFile()
        val state = AnalysisState(this)
        state.edit { it.copy(schemaFeatures = listOf("future-thing")) }
        // The unknown schema feature is reported as a config error.
        assertNotNull(state.configError())
        file.writeText("{\"schemaFeatures\":[\"future-thing\"]}")
        var result: Result<Unit>? = null
        // Even with the overwrite confirmed, the save fails with a FileException and the file
        // keeps its bytes.
        state.save(file, true) { result = it }.join()
        assertIs<FileException>(result!!.exceptionOrNull())
        assertEquals("{\"schemaFeatures\":[\"future-thing\"]}", file.readText())
    }

    @Test
    fun `a config copied to a file loads into another tab, whose targets resolve offline`() = runBlocking {
        val file = Files.createTempFile("config", ".json").toFile()
        val first = AnalysisState(this)
        first.edit { it.copy(targets = listOf(TargetConfig(name = "NGC 7000", raDeg = 314.7, decDeg = 44.3, targetId = "t-1"), TargetConfig(name = "Unplaced"))) }
        // saveTo writes a copy without adopting the file as the tab's own.
        assertNull(first.saveTo(file))
        assertNull(first.file)

        val second = AnalysisState(this)
        assertNull(second.loadFile(file))
        assertFalse(second.targetsResolved())
        // Resolution happens offline, with the regex parsing designations. NGC 7000 gets the id
        // 7000, while Unplaced has no match and stays unresolved.
        second.useCatalog(Regex("""^(NGC|IC|M)\s+(\d+)$"""))
        assertTrue(second.targetsResolved())
        assertEquals(7000, second.resolvedTargets.getValue("NGC 7000").id)
        assertEquals(listOf("Unplaced"), second.unresolvedTargets)
        // The ids the file lacks are minted on load: the imaging system's and the unplaced target's.
        assertNotNull(second.extraBooking())
        assertNotNull(second.targets[1].targetId)
        // Only the target whose id came from the file is listed as a booking contact.
        assertEquals(listOf("t-1"), second.bookings().map { it.contact })
    }
}
