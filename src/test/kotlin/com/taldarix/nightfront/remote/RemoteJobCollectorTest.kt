/*
 * Checks RemoteJobCollector end to end over loopback. A calibration is dispatched with
 * RemoteJobClient and described as a PendingRemoteJob carrying the returned job id. The job is
 * then collected into local run folders. A second collect, made after the peer no longer knows the
 * job, must point at the run folder already recorded rather than ingest again.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CalibrationJob
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import com.taldarix.nightfront.processing.LightCheckMode
import com.taldarix.nightfront.processing.RigRunFolders
import com.taldarix.nightfront.remote.addresses.JobManager
import com.taldarix.nightfront.remote.addresses.ServerSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Instant
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class RemoteJobCollectorTest {
    @Test
    fun `a finished calibration on the loopback server is recorded in the local run folders once`() {
        val root = Files.createTempDirectory("remote-collect")
        val projects = root.resolve("Projects")
        val originals = projects.resolve("Rig/Target/Originals").also(Files::createDirectories)
        val lights = listOf("L1.xisf", "L2.xisf").map { originals.resolve(it).also { p -> p.writeText("raw") } }
        val jobs = listOf(CalibrationJob(lights, null, null, null, "Ha"))
        val exe = root.resolve("PixInsight.exe").also { it.writeText("stand-in") }
        // Reuses the test engine and run lock from RemoteJobClientTest, so the peer writes one
        // calibrated file per light.
        val manager = JobManager({ ServerSettings(exe, null, projects, root.resolve("working")) },
            RemoteJobClientTest.Step(), RemoteJobClientTest.Engine(jobs))
        val server = manager.listen(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), "secret")
        try {
            val client = RemoteJobClient(server.address.hostString, server.address.port, "secret", projects,
                HttpClient(CIO) { install(HttpTimeout) }, timeoutMillis = 20, delay = { kotlinx.coroutines.delay(it) })
            val request = CalibrateRequest(CalibrationTool.PIXINSIGHT, jobs, projects.resolve("Rig/Target/Calibrated"),
                CosmeticSource.FromSettings(CosmeticCorrectionSettings()), RigRunFolders(null, "Rig"), "Target",
                LightCheckMode.CheckedByDispatcher)
            // Dispatching first yields the job id that the pending entry refers to.
            val receipt = client.calibrateWithHook(request, object : LogSink {
                override fun onMessage(message: String) {}
            }, { false }).receipt!!
            val runs = root.resolve("runs")
            // Describes the dispatched job: peer address, tree root, local working root under
            // runs, each light with the form wanted for it, and the server's job id.
            val entry = PendingRemoteJob(
                localId = "local-1", kind = "calibrate", peerId = "peer", peerName = "obs",
                peerAddress = "${server.address.hostString}:${server.address.port}", projectName = "Target",
                rigFolderName = "Rig", projectFolderName = "Target", engineLabel = "PixInsight",
                dispatchedAt = Instant.now().toString(), treeRoot = projects.toString(), workingRoot = runs.toString(),
                lights = lights.map { it.toString() }, wantedForms = lights.associate { it.toString() to "undebayered" },
                jobFingerprint = "", jobId = receipt.jobId,
            )

            // A finished collect reports both the ingestion and the peer's acknowledgement, here
            // Done.
            val finished = assertIs<RemoteJobCollector.RemoteJobOutcome.Finished>(RemoteJobCollector.collect(entry, client, emptyList()))
            val ingested = assertIs<IngestOutcome.Ingested>(finished.ingestion)
            assertEquals(RemoteJobClient.Acknowledgement.Done, finished.acknowledgement)
            // The run folder is created under runs/Rig, taken from the entry's working root and
            // rig folder name.
            assertEquals(runs.resolve("Rig"), ingested.runDir.parent)
            assertTrue(listOf("result.json", "remote-job.json", "calibrated-form.json").all { Files.isRegularFile(ingested.runDir.resolve(it)) })
            // After ingestion, no light of the entry is still pending.
            assertEquals(emptyList(), RemoteJobCollector.pendingFrames(entry, emptyList()))

            // The peer dropped its copy; a second look finds the run already recorded here.
            val again = assertIs<RemoteJobCollector.RemoteJobOutcome.UnknownToPeer>(RemoteJobCollector.collect(entry, client, emptyList()))
            // The second look reports the existing run folder, so the same run is recorded only
            // once.
            assertEquals(ingested.runDir, again.alreadyIngested)
        } finally {
            // Shuts the loopback server and the manager's listeners whatever the outcome.
            server.close()
            manager.closeListeners()
        }
    }
}
