/*
 * Stores a remote job that has been dispatched but not yet accepted, then checks that
 * RemoteJobCoordinator lists it and gives a command for it. Abandoning it drops it from
 * pendingJobs, retires its id and files one report, and a second abandon returns the "no longer
 * waiting" message. user.home points at a temporary folder so the job store lives there.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.remote.PendingRemoteJob
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RemoteJobCoordinatorTest {
    @Test
    fun `abandoning a job the server never accepted drops it from the store and reports it`() {
        val home = System.getProperty("user.home")
        val dir = Files.createTempDirectory("remote")
        System.setProperty("user.home", dir.toString())
        try {
            val job = PendingRemoteJob(
                localId = "job-1", kind = "calibrate", peerId = "peer", peerName = "Observatory PC",
                peerAddress = "localhost", projectName = "M31", rigFolderName = "Rig A", projectFolderName = "M31",
                engineLabel = "Siril", dispatchedAt = "2026-01-01T20:00:00Z", treeRoot = dir.toString(),
                lights = listOf("Rig A/M31/Originals/m31_001.fits"), jobFingerprint = "f",
            )
            // upsert returns null when the job is stored.
            assertNull(RemoteJobCoordinator.store.upsert(job))
            // The coordinator reads the store again so its lists include the new job.
            RemoteJobCoordinator.refreshFromStore()
            assertEquals(listOf("job-1"), RemoteJobCoordinator.unfollowedRemote().map { it.localId })
            assertTrue(RemoteJobCoordinator.commandFor("job-1", emptyList())!!.isNotBlank())

            // No peers are given and peerOf finds none, so abandoning cannot reach any server; it
            // still succeeds and returns null.
            assertNull(RemoteJobCoordinator.abandonJob("job-1", emptyList(), peerOf = { null }))
            assertEquals(emptyList(), RemoteJobCoordinator.pendingJobs)
            // The id is kept as retired, which is what the second abandon below is checked
            // against.
            assertTrue("job-1" in RemoteJobCoordinator.retiredIds)
            assertEquals(1, RemoteJobCoordinator.recentReports.size)
            assertEquals("That job is no longer waiting — it was collected or abandoned already; its report says what was recorded.",
                RemoteJobCoordinator.abandonJob("job-1", emptyList(), peerOf = { null }))
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
