/*
 * Tests PendingRemoteJobStore, whose upsert, update and remove return null on success and a
 * message otherwise. It also tests the RemoteJobClaims checks built from the stored jobs' marks. A
 * second test shows that a file that is not valid JSON is reported as Unreadable and left
 * untouched by writes.
 */
package com.taldarix.nightfront.remote

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PendingRemoteJobStoreTest {
    /**
     * Each job's single light sits under /t/<rig>/<project>, and every job shares one peer.
     */
    private fun job(localId: String, kind: String, rig: String, project: String) = PendingRemoteJob(
        localId = localId, kind = kind, peerId = "p", peerName = "Observatory PC", peerAddress = "127.0.0.1:1",
        projectName = project, rigFolderName = rig, projectFolderName = project, engineLabel = "",
        dispatchedAt = "2026-09-26T21:00:00Z", treeRoot = "/t", lights = listOf("/t/$rig/$project/a.xisf"),
        jobFingerprint = "f",
    )

    @Test
    fun `a sent job is kept by its id and its claims hold its rig until it is removed`() {
        val store = PendingRemoteJobStore(Files.createTempDirectory("pending").resolve("remote-jobs.json"))
        assertNull(store.upsert(job("a", "masters", "R1", "")))
        assertNull(store.upsert(job("b", "stack", "R2", "M31")))
        assertNull(store.update("b") { it.copy(jobId = "srv-1") })
        val jobs = store.loadJobs()
        // Jobs come back in insertion order, with the update applied to b only.
        assertEquals(listOf("a", "b"), jobs.map { it.localId })
        assertEquals("srv-1", jobs[1].jobId)

        val marks = jobs.flatMap(RemoteJobClaims::marksFor)
        // Building R1's masters blocks a stack on R1, not a project write on R2's other project.
        assertNotNull(RemoteJobClaims.waitMessage("Stack", RemoteJobClaims.projectAndMastersClaims("r1", "NGC 7000", null), marks))
        assertNull(RemoteJobClaims.findBlockingMark(RemoteJobClaims.projectWriteClaims("R2", "M42", null), marks))
        // The stack on R2 only reads its masters: another read passes, a write waits.
        assertNull(RemoteJobClaims.findBlockingMark(RemoteJobClaims.projectAndMastersClaims("R2", "M42", null), marks))
        // A masters write on R2 is blocked by job b, and the blocking mark names it as the holder.
        assertEquals("b", RemoteJobClaims.findBlockingMark(RemoteJobClaims.mastersWriteClaims("R2"), marks)?.holder?.localId)

        assertNull(store.remove("a"))
        assertEquals(listOf("b"), store.loadJobs().map { it.localId })
    }

    @Test
    fun `an unreadable list is reported and never overwritten`() {
        val file = Files.createTempDirectory("pending").resolve("remote-jobs.json")
        Files.writeString(file, "{ not json")
        val store = PendingRemoteJobStore(file)
        assertTrue(store.readJobsResult() is PendingRemoteJobStore.RemoteJobsResult.Unreadable)
        // The refusal message says the unreadable file will not be overwritten, and the file keeps
        // its bytes.
        assertTrue(store.upsert(job("a", "calibrate", "R1", "M31"))!!.contains("will not overwrite"))
        assertEquals("{ not json", Files.readString(file))
    }
}
