/*
 * Exercises three things: ProcessingGate's single run slot, RemoteJobClaims' check of a local
 * claim against remote job marks, and ProcessingSettingsStore's excluded file names for each
 * imaging system. The first case keeps a claimed run open on another thread by having it wait on a
 * CompletableDeferred, probes the gate while it waits, then completes the deferred to release it.
 * The last case points user.home at a temporary folder so the preferences are written there, and
 * restores it in finally.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.remote.RemoteJobClaims
import com.taldarix.nightfront.remote.RemoteJobClaims.AccessMode
import com.taldarix.nightfront.remote.RemoteJobClaims.ClaimResource.Project
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ProcessingGateTest {
    @Test
    fun `a run is refused while another holds the gate, and runs once it is free`() = runBlocking {
        val started = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        // Dispatchers.Default runs the holder on another thread, so runBlocking's thread stays
        // free to probe the gate while the holder waits on release.
        val holder = async(Dispatchers.Default) {
            ProcessingGate.runClaimed("Calibrate", RemoteJobClaims.projectWriteClaims("rig", "M31", null), null) {
                started.complete(Unit)
                release.await()
                "done"
            }
        }
        // Waiting for started makes sure the claim is already taken before isBusy is read; without
        // it the check could run before the holder enters the gate.
        started.await()
        assertTrue(ProcessingGate.isBusy && ProcessingGate.hasTreeClaim())
        var ran = false
        // While the gate is held, runExclusive returns null without running its block, which ran
        // staying false confirms.
        assertNull(ProcessingGate.runExclusive("Clean") { ran = true })
        assertFalse(ran)
        release.complete(Unit)
        assertEquals("done", holder.await())
        // Once the holder has returned, the gate is free again, so the block runs and its value 1
        // comes back.
        assertEquals(1, ProcessingGate.runExclusive("Clean") { 1 })
        assertFalse(ProcessingGate.isBusy)
    }

    @Test
    fun `a remote job writing the project blocks the run, a reader does not`() {
        val holder = RemoteJobClaims.Holder("1", "stack", "Stack", "observatory", null)
        // The writer's rig and folder names ("Rig", "M31 old") differ from the query's, and its id
        // "id-7" differs from the query's "ID-7" only in case; the reader differs from the query
        // only in letter case.
        val writer = RemoteJobClaims.Mark(RemoteJobClaims.Claim(Project("Rig", "M31 old", "id-7"), AccessMode.WRITE), holder)
        val reader = RemoteJobClaims.Mark(RemoteJobClaims.Claim(Project("rig", "m31", null), AccessMode.READ), holder)
        // The same project id matches across a renamed folder.
        assertSame(writer, RemoteJobClaims.findBlockingMark(RemoteJobClaims.projectReadClaims("rig", "M31", "ID-7"), listOf(reader, writer)))
        // With only the reader marked, a read claim on the same project finds nothing blocking and
        // gets null.
        assertNull(RemoteJobClaims.findBlockingMark(RemoteJobClaims.projectReadClaims("rig", "M31", null), listOf(reader)))
    }

    @Test
    fun `excluded names are kept under the system's name and a cleared set drops the scheme`() {
        val home = System.getProperty("user.home")
        System.setProperty("user.home", Files.createTempDirectory("prefs-home").toString())
        try {
            // The set is given out of order and the system name in mixed case; the next line reads
            // it back with " rig a ", padded and lower-cased.
            ProcessingSettingsStore.setExcludedFileNames(ImagingSystemRef(null, "Rig A"), setOf("b.fits", "a.fits"))
            assertEquals(setOf("a.fits", "b.fits"), ProcessingSettingsStore.getExcludedFileNames(ImagingSystemRef(null, " rig a ")))
            // On disk the names are a sorted list under the key "rig a", in batchExcludedProjects.
            assertEquals(listOf("a.fits", "b.fits"), AppPreferencesStore.load().processingBySystem["rig a"]?.batchExcludedProjects)
            ProcessingSettingsStore.setExcludedFileNames(ImagingSystemRef(null, "Rig A"), emptySet())
            // Saving an empty set removes the system's entry altogether instead of keeping an
            // empty list.
            assertFalse(ProcessingSettingsStore.hasSystem("rig a"))
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
