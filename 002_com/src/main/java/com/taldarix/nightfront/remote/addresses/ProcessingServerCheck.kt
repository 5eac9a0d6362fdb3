/*
 * Runs an end-to-end check of the processing server's HTTP routes and turns the result into a
 * report and an exit code. parseArgs maps the command-line flag to a ServerCheckRequest, and
 * runCheck picks or creates the folder, calls stageTree, and turns success or any thrown error
 * into printed lines. stageTree builds a small project tree, starts a JobManager listener on
 * loopback with a generated token, then walks the routes in a fixed order: unauthenticated list,
 * capabilities, submit, wait, list and fetch, event replay, and acknowledge. Every assertion goes
 * through expect, which throws, so the first failed check ends the walk and the finally block
 * closes the server. StandInEngine writes one output file per light and a RunResult, so the job
 * can complete without an external engine run.
 */
package com.taldarix.nightfront.remote.addresses

import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.processing.CalibrationCosmetic
import com.taldarix.nightfront.processing.CalibrationJob
import com.taldarix.nightfront.processing.CalibrationRun
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.FrameResult
import com.taldarix.nightfront.processing.PixInsightRunRequest
import com.taldarix.nightfront.processing.PixInsightScriptWriter
import com.taldarix.nightfront.processing.ProcessingEngine
import com.taldarix.nightfront.processing.ProcessingStep
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.RunResult
import com.taldarix.nightfront.processing.SirilCapabilities
import com.taldarix.nightfront.processing.SirilRunRequest
import com.taldarix.nightfront.remote.CapabilityReport
import com.taldarix.nightfront.remote.JobAccepted
import com.taldarix.nightfront.remote.JobPaths
import com.taldarix.nightfront.remote.JobRecord
import com.taldarix.nightfront.remote.JobRecordList
import com.taldarix.nightfront.remote.LocalJobExecutor
import com.taldarix.nightfront.remote.Outcome
import com.taldarix.nightfront.remote.PathStyle
import com.taldarix.nightfront.remote.ProbeRegistry
import com.taldarix.nightfront.remote.ProjectRoot
import com.taldarix.nightfront.remote.RemoteEvent
import com.taldarix.nightfront.remote.RemoteJob
import com.taldarix.nightfront.remote.ServerRefusal
import com.taldarix.nightfront.remote.SettingsDiffer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.io.deleteRecursively
import kotlin.io.path.writeText

/**
 * The packaging check for the processing server: it starts the server on loopback
 * over a built project tree, with a stand-in engine, and walks every route one
 * calibration job touches.
 */
object ProcessingServerCheck {

    /**
     * Reads `--check-processing-server[=PATH]` from the arguments. Without a path the
     * check works in a temporary folder that it deletes afterwards; with one it keeps
     * its tree there and writes `report.txt` beside it.
     */
    fun parseArgs(args: Array<String>): ServerCheckRequest {
        // Only the first matching argument counts, and later duplicates are ignored. A look-alike
        // such as "--check-processing-serverX" does not match, because a suffix must begin with
        // '='. When nothing matches, the result is NotRequested.
        val hit = args.firstOrNull {
            it == "--check-processing-server" || it.startsWith("--check-processing-server=")
        } ?: return ServerCheckRequest.NotRequested
        // Example: "--check-processing-server=/tmp/c" yields "/tmp/c". The bare flag,
        // "--check-processing-server=" and a blank suffix all yield a blank string, which becomes
        // folder = null.
        val path = hit.removePrefix("--check-processing-server").removePrefix("=")
        return ServerCheckRequest.Requested(
            folder = if (path.isNotBlank()) Paths.get(path) else null,
        )
    }

    /**
     * Runs the check, prints the report, and returns the process exit code:
     * 0 when it passed, 1 when it failed.
     */
    fun runCheck(folder: Path?): Int {
        // Lines collect here and are printed once at the end, so a failure still prints everything
        // gathered before it.
        val lines = mutableListOf("NightFront ${AppVersion.version} processing-server packaging check")
        // Starts at 1, so any path that never reaches "PASSED" reports failure.
        var status = 1
        // Set only when a temporary directory is created, and it marks the only folder that may be
        // deleted.
        var tree: Path? = null
        try {
            // createDirectories also accepts a folder that already exists. The temporary path is
            // the one deleted later, not just its "tree" child.
            val dir = folder?.also { Files.createDirectories(it) }
                ?: Files.createTempDirectory("nightfront-server-check").also { tree = it }
            lines += "folder: ${dir.toAbsolutePath()}"
            // Only a temporary folder is deleted; a given folder keeps its tree.
            try {
                // The tree goes in a "tree" subfolder so that report.txt can sit beside it in a
                // given folder.
                lines += stageTree(dir.resolve("tree"))
            } finally {
                // The delete runs whether stageTree passes or throws. runCatching keeps a failed
                // delete from hiding the original exception or failing a passing run.
                tree?.let { runCatching { it.toFile().deleteRecursively() } }
            }
            lines += "PASSED"
            status = 0
        } catch (t: Throwable) {
            val trace = java.io.StringWriter().also { t.printStackTrace(java.io.PrintWriter(it)) }
            lines += "FAILED: $t"
            lines += trace.toString().trimEnd()
            status = 1
        }
        // The report ends with a line separator, so report.txt ends in a newline.
        val text = lines.joinToString(separator = System.lineSeparator()) + System.lineSeparator()
        print(text)
        // The report is written only for a given folder. A failed write is ignored and does not
        // change the exit code.
        folder?.let { dir -> runCatching { Files.writeString(dir.resolve("report.txt"), text) } }
        return status
    }

    /**
     * Builds a project tree, starts the server over it, and walks every route one
     * job touches.
     */
    private fun stageTree(root: Path): List<String> {
        val lines = mutableListOf<String>()
        // Projects and working are the two folders handed to ServerSettings below. The target's
        // Calibrated folder is not created here.
        val projects = root.resolve("Projects").also(Files::createDirectories)
        val working = root.resolve("working").also(Files::createDirectories)
        val targetFolder = projects.resolve("Rig").resolve("Target").also(Files::createDirectories)
        // This is the base that both destinationOf and the landed-frames check pass to
        // LocalJobExecutor.jobDirFor.
        val calibrated = targetFolder.resolve("Calibrated")

        // Two lights under the target's Originals folder.
        val originals = targetFolder.resolve("Originals").resolve("2026-09-26").also(Files::createDirectories)
        val lights = listOf("LIGHT_0001.xisf", "LIGHT_0002.xisf").map { name ->
            originals.resolve(name).also { it.writeText("raw") }
        }
        // The master file goes in a Library folder beside the target and is passed as the job's
        // third argument.
        val master = projects.resolve("Rig").resolve("Library")
            .also(Files::createDirectories).resolve("dark_300s.xisf")
            .also { it.writeText("master") }

        // The file only has to exist: the capabilities check expects the PIXINSIGHT entry to be
        // present with a null version.
        val exe = root.resolve("PixInsight.exe").also { it.writeText("stand-in") }
        val jobs = listOf(CalibrationJob(lights, null, master, null, "Ha"))
        val settings = ServerSettings(exe, null, projects, working)

        // StandInEngine gets the same jobs list, so it writes outputs for exactly these two
        // lights.
        val manager = JobManager({ settings }, StandInStep(), StandInEngine(jobs))
        val token = KeyGenerator.generate()
        // Port 0 lets the OS pick a free port, and the actual port is read back from
        // server.address.
        val server = manager.listen(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), token)
        try {
            val base = "http://${server.address.hostString}:${server.address.port}"
            lines += "listening on $base"

            // No token: the server must refuse.
            val refused = request(base, "GET", "/v1/jobs", token = null)
            // A request with a null token sends no Authorization header.
            expect(refused.status == 401, "an unauthenticated GET answered ${refused.status}, not 401")
            expect(message(refused) == "unauthorized", "the 401 did not decode as 'unauthorized'")
            lines += "unauthenticated GET /v1/jobs: 401 unauthorized"

            // Capabilities.
            val capabilitiesResponse = request(base, "GET", "/v1/capabilities", token)
            expect(capabilitiesResponse.status == 200,
                "GET /v1/capabilities answered ${capabilitiesResponse.status}, not 200: " +
                    capabilitiesResponse.body)
            val capabilities = CapabilityReport.decode(capabilitiesResponse.body)
            expect(capabilities.appVersion == AppVersion.version,
                "the report says NightFront ${capabilities.appVersion}, not ${AppVersion.version}")
            // The schemas list must equal this build's ProbeRegistry.all exactly, element by
            // element.
            expect(capabilities.schemas == ProbeRegistry.all,
                "the report's wire contract ${capabilities.schemas} is not this build's " +
                    "${ProbeRegistry.all}")
            val pixInsightFacts = capabilities.engines.firstOrNull { it.id == CalibrationTool.PIXINSIGHT.id }
            expect(pixInsightFacts != null && pixInsightFacts.present && pixInsightFacts.version == null,
                "the report's PixInsight entry is $pixInsightFacts")
            expect(capabilities.projects.exists && capabilities.projects.readable &&
                capabilities.projects.writable,
                "the report's Projects folder is ${capabilities.projects}")
            // This confirms that no job is running yet, which the later list check relies on.
            expect(capabilities.runningJobId == null,
                "the report says job ${capabilities.runningJobId} is running before any was sent")
            lines += "GET /v1/capabilities: 200, NightFront ${capabilities.appVersion}, " +
                "${capabilities.cpuCores} cores"

            // Submit the job as the wire carries it.
            val built = RemoteJob.Calibrate.createDeferred(
                run = CalibrationRun(jobs, root.resolve("unused-staging"), root.resolve("unused-result.json"),
                    CalibrationCosmetic.default),
                tool = CalibrationTool.PIXINSIGHT,
                root = ProjectRoot(PathStyle.detect(projects.toString()), projects.toString()),
                defectMapSha256 = null,
                destinationOf = { LocalJobExecutor.jobDirFor(calibrated, it) },
            )
            // Any result other than Success throws through error. A Success whose value is not a
            // Calibrate throws ClassCastException, which runCheck also catches.
            val sent = (built as? Outcome.Success<*>)?.value as RemoteJob.Calibrate?
                ?: error("the job could not be built: $built")
            // The job is encoded with the RemoteJob base serializer, as the wire carries it, not
            // with Calibrate's own serializer.
            val submitted = request(base, "POST", "/v1/jobs", token,
                SettingsDiffer.json.encodeToString(RemoteJob.serializer(), sent))
            expect(submitted.status == 202, "the submit answered ${submitted.status}, not 202: ${submitted.body}")
            val accepted = SettingsDiffer.json.decodeFromString(JobAccepted.serializer(), submitted.body)
            lines += "POST /v1/jobs: 202 accepted ${accepted.jobId}"

            // awaitRecord may return null, and then settled?.state is null and the check fails.
            val settled = runBlocking { manager.awaitRecord(accepted.jobId) }
            expect(settled?.state == "completed",
                "the job ended '${settled?.state}', not completed")

            // The list holds only this job, and its record reads completed.
            val listed = JobRecordList.fromJson(request(base, "GET", "/v1/jobs", token).body)
            // Whole-list equality fails on an extra job, a duplicate or a missing one.
            expect(listed.records.map { it.jobId } == listOf(accepted.jobId),
                "the list did not hold exactly the job: ${listed.records.map { it.jobId }}")
            val fetched = JobRecord.fromJson(
                request(base, "GET", JobPaths.jobPath(accepted.jobId), token).body,
            )
            expect(fetched.state == "completed",
                "the fetched record says '${fetched.state}', not completed")

            // The calibrated frames must exist where the job directory puts them.
            val landed = lights.map {
                // The engine wrote its files under a "staged" folder beside the request's result
                // file, not here, so this passes only if the outputs reach the job's destination
                // directory.
                PixInsightScriptWriter.xisfOutputPath(LocalJobExecutor.jobDirFor(calibrated, jobs.single()), it)
            }
            expect(landed.all { Files.isRegularFile(it) }, "the calibrated frames did not land: " +
                landed.filterNot { Files.isRegularFile(it) })
            lines += "GET ${JobPaths.jobPath(accepted.jobId)}: ${fetched.state}, " +
                "${landed.size} frames landed"

            // The event replay, and resuming it with `?since`.
            val all = RemoteEvent.decodeAll(
                request(base, "GET", JobPaths.eventsPath(accepted.jobId) + "?since=0", token).body,
            )
            // The replay from 0 supplies the reference list of log lines for the resume check
            // below.
            val stagedLines = all.filterIsInstance<RemoteEvent.Line>()
            expect(stagedLines.isNotEmpty(), "the stand-in engine logged no lines to replay")
            // With replay lines [a, b, c], the check expects "?since=1" to return exactly [b, c].
            // That shows the query string reached the server.
            val tail = request(base, "GET", JobPaths.eventsPath(accepted.jobId) + "?since=1", token)
            expect(tail.status == 200,
                "GET ${JobPaths.eventsPath(accepted.jobId)} answered ${tail.status}, not 200: ${tail.body}")
            val resumed = RemoteEvent.decodeAll(tail.body)
            expect(resumed.filterIsInstance<RemoteEvent.Line>() == stagedLines.drop(1),
                "?since=1 did not skip exactly the first line — the query string may not have reached the transport")
            // The last State event in the resumed stream must be "completed" and must carry a
            // non-null outcome.
            val trailing = resumed.filterIsInstance<RemoteEvent.State>().lastOrNull()
            expect(trailing?.state == "completed",
                "the events stream's trailing state was $trailing, not completed")
            expect(trailing?.outcome != null, "a terminal state event carried no outcome")
            lines += "GET ${JobPaths.eventsPath(accepted.jobId)}?since=1: ${resumed.size} event(s), " +
                "trailing state ${trailing?.state}"

            // Acknowledging removes the job.
            val acknowledged = request(base, "DELETE", JobPaths.jobPath(accepted.jobId), token)
            // An acknowledged job must answer 204, and a later GET must give 404 with code
            // "unknown-job".
            expect(acknowledged.status == 204,
                "the acknowledge answered ${acknowledged.status}, not 204: ${acknowledged.body}")
            val gone = request(base, "GET", JobPaths.jobPath(accepted.jobId), token)
            expect(gone.status == 404 && message(gone) == "unknown-job",
                "the acknowledged job answered ${gone.status} ${gone.body}")
            lines += "DELETE then GET ${JobPaths.jobPath(accepted.jobId)}: 204, then 404 unknown-job"
        } finally {
            // This runs in finally, so the listener's port is released even after a failed expect.
            server.close()
            manager.closeListeners()
        }
        return lines
    }

    /** One loopback request. */
    private fun request(
        base: String,
        method: String,
        path: String,
        token: String?,
        body: String? = null,
    ): HttpResponse {
        // URI.create throws IllegalArgumentException on a malformed path, and runCheck reports it
        // as a failure.
        val url = URI.create(base + path).toURL()
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // The timeouts are in milliseconds: 10 s to connect and 30 s to read, so a hung server
            // fails the check instead of stalling it.
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                // doOutput must be set before outputStream is requested, and the body is sent as
                // UTF-8 bytes.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val code = connection.responseCode
            // For status 400 and above, inputStream throws, so errorStream is read instead.
            // errorStream may be null when there is no body, and that becomes "".
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val text = stream?.use { it.readAllBytes().toString(Charsets.UTF_8) }
            return HttpResponse(code, text.orEmpty())
        } finally {
            // Disconnecting in finally frees the connection even when reading throws.
            connection.disconnect()
        }
    }

    /** A refusal's `code`, or null when the body does not decode as a refusal. */
    private fun message(response: HttpResponse): String? = runCatching {
        // A body that is not a ServerRefusal yields null, so comparisons such as message(...) ==
        // "unauthorized" fail rather than throw.
        SettingsDiffer.json.decodeFromString(ServerRefusal.serializer(), response.body).code
    }.getOrNull()

    /**
     * error throws IllegalStateException with the message, and runCheck prints it under FAILED.
     */
    private fun expect(ok: Boolean, message: String) {
        if (!ok) error(message)
    }

    private class HttpResponse(val status: Int, val body: String)

    /** Claims the step exactly long enough for a status read to see it busy. */
    private class StandInStep : ProcessingStep {
        /**
         * The mutex lets only one block run at a time, so busy and label describe a single run.
         */
        private val mutex = Mutex()
        @Volatile
        private var busy = false
        @Volatile
        private var label: String? = null
        /**
         * isAvailable mirrors busy: it is true only while a block holds the mutex.
         */
        override val isAvailable: Boolean get() = busy
        override val displayName: String get() = label.orEmpty()
        /**
         * The flags are set inside the lock and cleared in finally, so a throwing block still
         * leaves them reset.
         */
        override suspend fun <T> runSuspending(label: String, block: suspend () -> T): T =
            mutex.withLock {
                // busy and label are volatile, so a status read on another thread sees the current
                // values without taking the mutex.
                busy = true
                this.label = label
                try {
                    block()
                } finally {
                    busy = false
                    this.label = null
                }
            }
    }

    /**
     * An engine for a host with no PixInsight: it writes one calibrated file per frame
     * of every job and a [RunResult] to the request's result file.
     */
    private class StandInEngine(private val jobs: List<CalibrationJob>) : ProcessingEngine {
        override fun runStack(
            request: PixInsightRunRequest,
            onLog: (String) -> Unit,
            cancelled: () -> Boolean,
        ): RunOutcome {
            onLog("stand-in engine: calibrating")
            // Outputs are staged under "staged" in the result file's parent folder, not in the
            // job's final destination.
            val staged = request.result.parent.resolve("staged")
            val results = jobs.flatMap { job ->
                val jobDir = PixInsightScriptWriter.resolveJobDirectory(staged, job.filter, job.panel)
                job.lights.map { frame ->
                    val out = PixInsightScriptWriter.xisfOutputPath(jobDir, frame)
                    Files.createDirectories(out.parent)
                    out.writeText("calibrated")
                    // Both paths have backslashes replaced with '/', so the result reads the same
                    // on Windows and elsewhere.
                    FrameResult(frame.toString().replace('\\', '/'), out.toString().replace('\\', '/'), true, null)
                }
            }
            // Cancellation is checked only after every file is written. A cancelled run returns no
            // result and writes no result file.
            if (cancelled()) return RunOutcome.Cancelled(null)
            val result = RunResult(1, null, null, results)
            // The RunResult is written as JSON to the request's result path before Completed is
            // returned.
            request.result.writeText(SettingsDiffer.json.encodeToString(RunResult.serializer(), result))
            return RunOutcome.Completed(result, 0)
        }

        /**
         * Every runSiril call fails, because this engine serves only runStack.
         */
        override fun runSiril(
            request: SirilRunRequest,
            onLine: (String) -> Unit,
            isCancelled: () -> Boolean,
            onProgress: (String) -> Unit,
        ): RunOutcome = RunOutcome.Failed("the packaging check runs PixInsight only", null, emptyList())

        /**
         * Returns fixed capabilities, with readsXisf set to true, for any path.
         */
        override fun openSession(path: Path): SirilCapabilities =
            SirilCapabilities("stand-in", readsXisf = true)
    }
}

/** Whether `--check-processing-server` was given, and the folder it names (null: a temporary one). */
sealed interface ServerCheckRequest {
    data object NotRequested : ServerCheckRequest
    /**
     * A null folder means runCheck works in a temporary directory and deletes it afterwards.
     */
    data class Requested(val folder: Path?) : ServerCheckRequest
}
