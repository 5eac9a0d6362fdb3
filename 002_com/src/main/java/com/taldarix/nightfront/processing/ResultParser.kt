package com.taldarix.nightfront.processing

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Turns the console PixInsight printed during a run into plain per-frame and per-run
 * failure reasons, and writes them back into result.json.
 */
object ResultParser {
    private val json = Json { configureJsonOptions(this) }

    /**
     * Matches one leading "[yyyy-mm-dd hh:mm:ss]" stamp and at most one space after it.
     */
    private val timestampPattern = Regex("""^\[\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}]\s?""")

    // Known DrizzleIntegration console texts, each paired with the plain reason it stands for.
    private val knownFailures: List<Pair<String, String>> = listOf(
        "Missing CFA source file path" to
            "the .xdrz files name no CFA source image (their frames were registered without " +
            "being demosaiced first), so DrizzleIntegration cannot find the CFA data",
        "Missing required LocationEstimates element" to
            "the .xdrz files carry no integration data (ImageIntegration did not complete on these frames), " +
            "so there is nothing to drizzle with",
    )

    /**
     * executed is null when the job entry carried no boolean.
     */
    data class JobConsole(val job: Int, val executed: Boolean?, val console: String)

    data class ConsoleErrors(
        val batch: List<String>,
        val byFrame: Map<String, List<String>>,
        val targets: Set<String>,
        val failedWriting: Set<String>,
    )

    /**
     * Why a registration run failed: the run-level reason and, for each failing frame that
     * PixInsight printed an error line for, that frame's own reason.
     */
    data class RegistrationExplained(
        val noFrameRegistered: String,
        val frameReasons: Map<String, String>,
    )

    /**
     * Gives console paths and frame paths one form for matching, e.g. " C:\Data\F1.FIT " becomes
     * "c:/data/f1.fit".
     */
    fun normalizePath(s: String): String {
        return s.trim().replace('\\', '/').lowercase()
    }

    /**
     * Splits an ImageCalibration console into the error lines of each target frame and
     * those of the whole batch.
     */
    fun parseCalibrationLog(text: String): ConsoleErrors {
        return parseConsole(text, markerLoading, emptyList())
    }

    // Marks the target frame that the following ImageCalibration lines belong to.
    private const val markerLoading = "* Loading target calibration frame:"

    // StarAlignment marks each target frame with the first line; lines after the second
    // belong to no target frame.
    private const val markerRegistrationLoading = "* Loading target file:"
    private const val markerLoadingReference = "* Loading reference image:"

    private fun parseConsole(
        text: String,
        startMarker: String,
        skipPrefixes: List<String>,
    ): ConsoleErrors {
        val batch = ArrayList<String>()
        val byFrame = LinkedHashMap<String, MutableList<String>>()
        val targets = LinkedHashSet<String>()
        val failedWriting = LinkedHashSet<String>()
        var current: String? = null
        var writing = false
        for (line in text.lineSequence()) {
            val t = stripTimestamp(line)
            // Skip prefixes are checked before the start marker, so a line matching both only
            // clears the current target.
            if (skipPrefixes.any { t.startsWith(it) }) {
                // Errors after this line belong to no target frame.
                current = null
                continue
            }
            if (t.startsWith(startMarker)) {
                val key = normalizePath(t.removePrefix(startMarker))
                targets += key
                current = key
                // Each new target starts outside the writing phase.
                writing = false
                continue
            }
            if (t.startsWith("* Writing output file:")) {
                // Errors from here on also count as failures to write the current target.
                writing = true
                continue
            }
            if (t.startsWith("*** Error:")) {
                // Each message is capped at 300 characters.
                val message = t.removePrefix("*** Error:").trim().take(300)
                // A write failure is recorded even when the error text is empty.
                if (writing) current?.let { failedWriting += it }
                if (message.isNotEmpty()) {
                    // Error lines before any target marker, or after a skip prefix, go to batch.
                    // Duplicates are dropped within each list.
                    val sink = current?.let { byFrame.getOrPut(it) { mutableListOf() } } ?: batch
                    if (message !in sink) sink += message
                }
            }
        }
        return ConsoleErrors(batch, byFrame, targets, failedWriting)
    }

    /**
     * The plain reason for a frame that calibrated but produced no output, taken from the
     * console of the job that calibrated its group. Null when nothing in PixInsight's own
     * words is available; the snapshot reason then stands unchanged.
     */
    fun explainCalibratedFrame(result: FrameResult, job: JobConsole?): String? {
        // Only this exact generic reason is replaced; every other error stays as written.
        if (result.ok || result.error != "PixInsight produced no calibrated output for this frame") {
            return null
        }
        if (job == null) return null
        val log = parseCalibrationLog(job.console)
        // When the frame has no error lines of its own, the batch lines stand in for it.
        val pixInsight = log.byFrame[normalizePath(result.input)].orEmpty()
            .ifEmpty { log.batch }
        return when {
            pixInsight.isNotEmpty() -> {
                "PixInsight produced no calibrated output for this frame. PixInsight: " +
                    pixInsight.take(2).joinToString(" | ")
            }
            // An executed value of null gives no such claim and falls through to null.
            job.executed == false -> {
                "PixInsight produced no calibrated output for this frame. " +
                    "PixInsight's ImageCalibration reported the batch failed and printed no error " +
                    "line (its console is in result.json's jobs)."
            }
            else -> null
        }
    }

    /**
     * Replaces generic per-frame failure reasons with the plain lines pulled from the
     * job's own console; frames untouched keep their snapshot reason. An input path that
     * several jobs target takes them in order, and the last one is reused.
     */
    fun attachJobReasons(
        result: RunResult,
        frames: List<CalibrationJob>,
        jobs: List<JobConsole>,
    ): RunResult {
        if (jobs.isEmpty()) return result
        val byJob = jobs.associateBy { it.job }
        val queues = HashMap<String, ArrayDeque<Int>>()
        // A job number is its group's position in frames, which is what JobConsole.job is matched
        // against through byJob.
        frames.forEachIndexed { job, group ->
            for (path in group.lights) {
                // Keys are normalized so that a frame's input string matches its group path
                // regardless of separators and case.
                queues.getOrPut(normalizePath(path.toString())) { ArrayDeque() }.addLast(job)
            }
        }
        val updated = result.frames.map { frame ->
            val queue = queues[normalizePath(frame.input)]
            // An input path that several jobs target takes them in order: while more than one job
            // is queued the first is removed and used, and the last one is reused for every later
            // frame. For a path in jobs 0 and 2, its frames get 0, then 2, then 2 again.
            val job = (if ((queue?.size ?: 0) > 1) queue?.removeFirst() else queue?.firstOrNull())
                ?.let { byJob[it] }
            explainCalibratedFrame(frame, job)?.let { frame.copy(error = it) } ?: frame
        }
        return result.copy(frames = updated)
    }

    /**
     * The reasons a registration run failed, taken from StarAlignment's console: per failing
     * frame its own error lines, and for the whole run the batch's error lines (or, when there
     * are none, those of the failing frames).
     */
    fun explainRegistration(result: RegistrationRunResult): RegistrationExplained {
        val log = parseConsole(result.console ?: "", markerRegistrationLoading, listOf(markerLoadingReference))
        val failed = result.frames.filter { !it.ok }
        // Failing frames with no error lines of their own are left out of frameReasons.
        val frameReasons = failed.mapNotNull { frame ->
            val lines = log.byFrame[normalizePath(frame.input)].orEmpty()
            if (lines.isEmpty()) {
                null
            } else {
                frame.input to ((frame.error ?: "StarAlignment produced no registered output for this frame") +
                    ": " + lines.take(2).joinToString(" | "))
            }
        }.toMap()
        // Batch lines are preferred. Otherwise the failing frames' lines are pooled and
        // deduplicated, and at most two are kept.
        val pixInsight = log.batch.ifEmpty {
            failed.flatMap { log.byFrame[normalizePath(it.input)].orEmpty() }.distinct()
        }.take(2)
        val top = result.error
        val noFrameRegistered = when {
            top != null && pixInsight.isNotEmpty() -> "$top; PixInsight: ${pixInsight.joinToString(" | ")}"
            top != null -> top
            pixInsight.isNotEmpty() -> "no frame registered: ${pixInsight.joinToString(" | ")}"
            result.executed == false ->
                "no frame registered: StarAlignment reported failure and printed no error line"
            else -> "no frame registered"
        }
        return RegistrationExplained(noFrameRegistered, frameReasons)
    }

    /**
     * The distinct console lines of a run, without timestamps — shared by demosaic and
     * integration. Blank lines and the console-capture note are dropped.
     */
    private fun cleanConsoleLines(text: String?): List<String> {
        // Deduplication runs after timestamps are stripped, so the same line printed at different
        // times counts once.
        return (text ?: "").lineSequence()
            .map { stripTimestamp(it) }
            .filter { it.isNotEmpty() && !it.contains("console capture failed") }
            .distinct()
            .toList()
    }

    /**
     * Returns at most two messages, each cut to 300 characters.
     */
    private fun topErrors(lines: List<String>): List<String> {
        return lines.filter { it.startsWith("*** Error:") }
            .map { it.removePrefix("*** Error:").trim().take(300) }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(2)
    }

    /**
     * The plain reason a demosaic run demosaiced nothing: the run's error together with the
     * "*** Error:" lines PixInsight printed, then Debayer reporting failure with no error line,
     * then a quiet failure.
     */
    fun explainDebayer(result: DebayerRunResult): String {
        val pixInsight = topErrors(cleanConsoleLines(result.console))
        val top = result.error
        return when {
            top != null && pixInsight.isNotEmpty() -> "$top; PixInsight: ${pixInsight.joinToString(" | ")}"
            top != null -> top
            pixInsight.isNotEmpty() -> "no frame demosaiced: ${pixInsight.joinToString(" | ")}"
            result.executed == false ->
                "no frame demosaiced: Debayer reported failure and printed no error line"
            else -> "no frame demosaiced"
        }
    }

    /**
     * The plain reason drizzle integration failed, taken from PixInsight's own console — e.g. a
     * known .xdrz defect named by its console text, or PixInsight reporting failure with no error
     * line. Null when PixInsight printed nothing usable; the snapshot reason then stands unchanged.
     */
    fun explainIntegration(result: IntegrationRunResult): String? {
        if (result.ok) return null
        // With neither a console nor an executed flag there is nothing to explain from.
        if (result.console == null && result.executed == null) return null
        val lines = cleanConsoleLines(result.console)
        val known = knownFailures
            .filter { (needle, _) -> lines.any { it.contains(needle) } }
            .map { it.second }
        val pixInsight = topErrors(lines)
        val headline = result.error ?: "DrizzleIntegration produced no drizzled master"
        return when {
            known.isEmpty() && pixInsight.isEmpty() && result.executed == false ->
                headline + "; DrizzleIntegration printed no error line"
            // With no matching line and executed true or unknown, the snapshot reason is kept.
            known.isEmpty() && pixInsight.isEmpty() -> null
            else -> headline +
                (if (known.isNotEmpty()) known.joinToString(separator = "; ", prefix = ": ") else "") +
                (if (pixInsight.isNotEmpty()) pixInsight.joinToString(separator = " | ", prefix = " (PixInsight: ", postfix = ")") else "")
        }
    }

    /**
     * The plain reason for a failed run whose error or console says PixInsight had less than
     * three source images to integrate, or null when this run is not that case.
     */
    fun explainTooFewFrames(result: IntegrationRunResult): String? {
        if (result.ok) return null
        val phrase = "less than three source images"
        // The error is searched first, then the console, ignoring case in both.
        val pixInsight = result.error?.takeIf { it.lowercase().contains(phrase) }
            ?: cleanConsoleLines(result.console)
                .firstOrNull { it.lowercase().contains(phrase) }
            ?: return null
        return "fewer than 3 frames reached ImageIntegration, and PixInsight needs at least 3 " +
            "to integrate (PixInsight: ${pixInsight.take(300)})"
    }

    /**
     * When a group failed because fewer than three frames reached ImageIntegration, puts that
     * reason into the run's top-level error; otherwise the run is returned as-is.
     */
    fun withTooFewFramesReason(result: IntegrationRunResult): IntegrationRunResult {
        val reason = explainTooFewFrames(result) ?: return result
        // Only the top-level error changes; frames and every other field are kept.
        return result.copy(error = reason)
    }

    fun parseJobs(root: JsonObject): List<JobConsole> {
        // A missing jobs array yields no jobs. Entries without an integer job are skipped, and a
        // missing console becomes an empty string.
        val jobs = root["jobs"] as? JsonArray ?: JsonArray(emptyList())
        return jobs.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val job = (obj["job"] as? JsonPrimitive)?.intOrNull
                ?: return@mapNotNull null
            JobConsole(
                job = job,
                executed = (obj["executed"] as? JsonPrimitive)?.booleanOrNull,
                console = (obj["console"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            )
        }
    }

    fun readJobs(path: java.nio.file.Path): List<JobConsole> {
        // Any read or parse failure yields no jobs, so callers fall back to the snapshot reasons.
        return runCatching { parseJobs(json.parseToJsonElement(java.nio.file.Files.readString(path)).jsonObject) }
            .getOrDefault(emptyList())
    }

    /**
     * Rewrites result.json's per-frame errors with the job's own console lines and returns
     * the patched result for the current report. The file is replaced atomically; when that
     * fails the file stays untouched and the patched result comes with a note saying so.
     */
    fun applyReasonsToFile(
        path: java.nio.file.Path,
        frames: List<CalibrationJob>,
        result: RunResult,
    ): Pair<RunResult, String?> {
        // An unreadable file, or one whose root is not an object, yields the result unchanged and
        // no note.
        val root = runCatching { json.parseToJsonElement(java.nio.file.Files.readString(path)).jsonObject }
            .getOrNull() ?: return result to null
        val patched = attachJobReasons(result, frames, parseJobs(root))
        // Nothing was explained, so the file is not rewritten at all.
        if (patched == result) return result to null
        // Index-matched, field-preserving: each report frame carries the plain reason while its
        // JSON object keeps every other field it had.
        val rawFrames = root["frames"] as? JsonArray ?: return patched to null
        return runCatching {
            val newFrames = JsonArray(
                rawFrames.mapIndexed { i, element ->
                    val frameMap = element as? JsonObject ?: return@mapIndexed element
                    val input = (frameMap["input"] as? JsonPrimitive)?.contentOrNull
                        ?: return@mapIndexed element
                    // Frames are matched by index and by the exact, unnormalized input text; any
                    // mismatch leaves that JSON object as it was.
                    val explained = patched.frames.getOrNull(i)
                        ?.takeIf { it.input == input }
                        ?.error ?: return@mapIndexed element
                    val oldError = (frameMap["error"] as? JsonPrimitive)?.contentOrNull
                    if (oldError == explained) element
                    else JsonObject(frameMap + ("error" to JsonPrimitive(explained)))
                },
            )
            val newRoot = JsonObject(root + ("frames" to newFrames))
            // The temporary file sits in the same directory so the move can replace the file in
            // one step. If the move fails, for example because ATOMIC_MOVE is unsupported, the
            // catch deletes the .tmp file and rethrows, and onFailure adds the note.
            val tmp = path.resolveSibling(path.fileName.toString() + ".tmp")
            java.nio.file.Files.writeString(tmp, json.encodeToString(JsonObject.serializer(), newRoot))
            try {
                java.nio.file.Files.move(
                    tmp,
                    path,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (e: Exception) {
                // A failed replace must not leave the .tmp file behind.
                runCatching { java.nio.file.Files.deleteIfExists(tmp) }
                throw e
            }
        }.fold(
            onSuccess = { patched to null },
            // The patched result still stands; the note says the file could not be updated.
            onFailure = {
                patched to ("PixInsight's reasons could not be written into ${path.fileName} " +
                    "(${it.message ?: it::class.simpleName})")
            },
        )
    }

    private fun stripTimestamp(s: String): String = timestampPattern.replace(s, "").trim()

    private fun configureJsonOptions(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
