/*
 * Runs a full calibration round trip over loopback HTTP. A JobManager server uses a test engine
 * and run lock, and a RemoteJobClient on the same machine shares its projects tree. The test sends
 * a calibration and checks the returned frames, receipt and relayed log lines. It then lists,
 * deletes and re-fetches the job to see the peer forget it. Engine and Step are internal so
 * RemoteJobCollectorTest reuses them.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CalibrationJob
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import com.taldarix.nightfront.processing.FrameResult
import com.taldarix.nightfront.processing.LightCheckMode
import com.taldarix.nightfront.processing.PixInsightRunRequest
import com.taldarix.nightfront.processing.PixInsightScriptWriter
import com.taldarix.nightfront.processing.ProcessingEngine
import com.taldarix.nightfront.processing.ProcessingStep
import com.taldarix.nightfront.processing.RigRunFolders
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.RunResult
import com.taldarix.nightfront.processing.SirilCapabilities
import com.taldarix.nightfront.processing.SirilRunRequest
import com.taldarix.nightfront.remote.addresses.JobManager
import com.taldarix.nightfront.remote.addresses.ServerSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RemoteJobClientTest {
    /** Writes one calibrated file per light and the run's result file, as PixInsight would. */
    internal class Engine(private val jobs: List<CalibrationJob>) : ProcessingEngine {
        /**
         * Ignores the script and writes a file per light directly, so the run's outputs depend
         * only on the jobs given at construction.
         */
        override fun runStack(request: PixInsightRunRequest, onLine: (String) -> Unit, isCancelled: () -> Boolean): RunOutcome {
            onLine("calibrating")
            // Outputs go to a staged folder beside the result file, laid out by the script
            // writer's own path helpers for each job's filter and panel.
            val dir = request.result.parent.resolve("staged")
            val frames = jobs.flatMap { job ->
                job.lights.map { light ->
                    val out = PixInsightScriptWriter.xisfOutputPath(PixInsightScriptWriter.resolveJobDirectory(dir, job.filter, job.panel), light)
                    Files.createDirectories(out.parent)
                    out.writeText("calibrated")
                    FrameResult(light.toString(), out.toString(), true, null)
                }
            }
            val result = RunResult(1, null, null, frames)
            // The result file holds the same RunResult that the Completed outcome carries.
            request.result.writeText(SettingsDiffer.json.encodeToString(RunResult.serializer(), result))
            return RunOutcome.Completed(result, 0)
        }

        /**
         * Siril runs always fail, so only the PixInsight path can succeed.
         */
        override fun runSiril(request: SirilRunRequest, onLine: (String) -> Unit, isCancelled: () -> Boolean, onProgress: (String) -> Unit) =
            RunOutcome.Failed("PixInsight only", null, emptyList())

        override fun openSession(path: Path) = SirilCapabilities("none", readsXisf = true)
    }

    /** Held while a block runs, as the server's run lock is. */
    internal class Step : ProcessingStep {
        /**
         * Volatile, so a write on one thread is seen by reads on other threads.
         */
        @Volatile override var isAvailable = false
        override val displayName = ""
        override suspend fun <T> runSuspending(label: String, block: suspend () -> T): T =
            try { isAvailable = true; block() } finally { isAvailable = false }
    }

    @Test
    fun `a calibration sent to the loopback server comes back with its frames and its log`() {
        val root = Files.createTempDirectory("remote-client")
        val projects = root.resolve("Projects")
        val target = projects.resolve("Rig/Target").also(Files::createDirectories)
        // Two raw lights under Projects/Rig/Target/Originals form one Ha job.
        val lights = listOf("L1.xisf", "L2.xisf").map { target.resolve("Originals").also(Files::createDirectories).resolve(it).also { p -> p.writeText("raw") } }
        val jobs = listOf(CalibrationJob(lights, null, null, null, "Ha"))
        // The executable must exist as a file at the path the server settings name; its text is
        // never run, because Engine handles the run.
        val exe = root.resolve("PixInsight.exe").also { it.writeText("stand-in") }
        val manager = JobManager({ ServerSettings(exe, null, projects, root.resolve("working")) }, Step(), Engine(jobs))
        // Port 0 lets the system pick a free loopback port, and the same token is given to the
        // client.
        val server = manager.listen(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), "secret")
        val lines = mutableListOf<String>()
        try {
            // The client sees the same projects root as the server, so output paths the server
            // reports can be checked locally.
            val client = RemoteJobClient(
                server.address.hostString, server.address.port, "secret", projects,
                HttpClient(CIO) { install(HttpTimeout) },
                timeoutMillis = 20,
                delay = { kotlinx.coroutines.delay(it) },
            )
            val request = CalibrateRequest(
                CalibrationTool.PIXINSIGHT, jobs, target.resolve("Calibrated"),
                CosmeticSource.FromSettings(CosmeticCorrectionSettings()), RigRunFolders(null, "Rig"), "Target",
                LightCheckMode.CheckedByDispatcher,
            )
            val dispatch = client.calibrateWithHook(request, object : LogSink {
                override fun onMessage(message: String) { lines += message }
            }, { false })
            // On any other outcome the failure message carries the dispatch and the collected log
            // lines.
            val outcome = dispatch.result.outcome as? RunOutcome.Completed ?: error("$dispatch $lines")
            assertEquals(lights.map { it.toString() }, outcome.result.frames.map { it.input })
            assertTrue(outcome.result.frames.all { it.ok && Files.isRegularFile(Path.of(it.output)) })
            assertEquals("completed", dispatch.receipt?.state)
            assertTrue("calibrating" in lines, lines.toString())
            // listJobs returns a pair whose first part is the job list, which holds just this job.
            assertEquals(listOf(dispatch.receipt!!.jobId), client.listJobs().first?.map { it.jobId })
            assertEquals(RemoteJobClient.Acknowledgement.Done, client.deleteJob(dispatch.receipt!!.jobId))
            // After deletion the peer no longer knows the job id.
            assertEquals(RemoteJobClient.JobLookup.UnknownToPeer, client.fetchJob(dispatch.receipt!!.jobId))
        } finally {
            // Closes the listening server and then the manager's listeners, even when an assertion
            // fails.
            server.close()
            manager.closeListeners()
        }
    }
}
