package com.taldarix.nightfront.processing

import com.taldarix.nightfront.model.HostIdentity
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.name

/**
 * The `.nightfront-remote-job` marker that tells NightFront a job sent to another machine is using a folder, so nothing local may act on
 * its files while it says so.
 *
 * The file holds `{"version":1,"jobs":[...]}`. [findMarker] also reads a flat object without a `jobs` array; that object is read as the
 * one job of the marker.
 */
internal object RemoteJobMarker {
    private const val MARKER_FILE_NAME = ".nightfront-remote-job"
    private const val PROTOCOL_VERSION = 1

    /**
     * One job as the marker records it. [localId] is always present in a marker this build writes (see [addJob]); [effectiveJobId] falls
     * back to it for display.
     */
    @Serializable
    data class Job(
        val localId: String? = null,
        val jobId: String? = null,
        val clientHost: String? = null,
        val label: String? = null,
        val kind: String? = null,
        val peerName: String? = null,
        val dispatchedAt: String? = null,
    ) {
        /** The job id to display: the agent's own id, else the local id. */
        val effectiveJobId: String? get() = jobId ?: localId
    }

    /** The marker on disk as [writeMarker] writes it: `{"version":1,"jobs":[…]}`. */
    @Serializable
    private data class MarkerFile(val version: Int = PROTOCOL_VERSION, val jobs: List<Job> = emptyList())

    /** The outcome of [findMarker]. [unreadable] is null when [jobs] is safe to act on. */
    data class MarkerSearchResult(
        val folder: Path,
        val jobs: List<Job> = emptyList(),
        val unreadable: String? = null,
    ) {
        val markerFile: Path get() = folder.resolve(MARKER_FILE_NAME)

        /**
         * Prints as "Found(...)" in place of the data class's own name.
         */
        override fun toString(): String = "Found(folder=$folder, jobs=$jobs, unreadable=$unreadable)"
    }

    /** The outcome of [removeJob]. */
    sealed interface RemovalResult {
        /** The job's row is gone from this folder's marker (the file itself is deleted with the last row). */
        data object Removed : RemovalResult

        /** This folder has no marker, or its marker does not name the job; nothing was touched here. */
        data object NotThere : RemovalResult

        /** The marker could not be read, deleted or rewritten. [reason] is the sentence to show. */
        data class Failed(val reason: String) : RemovalResult
    }

    /**
     * Looks for a job marker directly inside [path] and parses it.
     *
     * @return null when [path] holds no job marker. A marker that is there but cannot be read or names no job comes back as
     *   [MarkerSearchResult] with [MarkerSearchResult.unreadable] set.
     */
    fun findMarker(path: Path): MarkerSearchResult? {
        val markerFile = path.resolve(MARKER_FILE_NAME)
        if (!Files.exists(markerFile)) return null
        val text = try {
            Files.readString(markerFile)
        } catch (failure: Exception) {
            return MarkerSearchResult(path, unreadable = "could not be read (${failure.message ?: failure.javaClass.simpleName})")
        }
        // Text that is not JSON, or JSON whose root is an array or a primitive, counts as
        // unreadable rather than absent. A marker that is present then still blocks.
        val root = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            ?: return MarkerSearchResult(path, unreadable = "holds no job NightFront can read")
        // A top-level "jobs" array lists the jobs; otherwise the document itself is one job.
        val jobs = if (root["jobs"] is JsonArray) {
            (root["jobs"] as JsonArray).mapNotNull { element -> (element as? JsonObject)?.readJob() }
        } else {
            // A flat object always yields exactly one job, even `{}` with every field null. So the
            // empty check below can only trip on a `jobs` array that is empty or holds no objects.
            listOf(root.readJob())
        }
        if (jobs.isEmpty()) return MarkerSearchResult(path, unreadable = "names no job NightFront can read")
        return MarkerSearchResult(path, jobs)
    }

    /**
     * Adds [job] to `.nightfront-remote-job` inside [path], replacing a row with the same `localId`.
     *
     * @return null on success, else the sentence to show: [path] is not a directory, its marker cannot be read, or the marker could not
     *   be written.
     * @throws IllegalArgumentException when [job] has no [Job.localId].
     */
    fun addJob(path: Path, job: Job): String? {
        require(job.localId != null) { "a marker this build writes names its job by localId" }
        if (!Files.isDirectory(path)) return "$path is not there to mark."
        val existing = findMarker(path)
        val others = when {
            existing == null -> emptyList()
            // Rewriting an unreadable marker would replace it with this job alone and drop
            // whatever rows it held. So it is reported and left as is.
            existing.unreadable != null -> return describeFound("Sending the job", existing)
            else -> existing.jobs
        }
        // A re-added localId loses its old row and goes to the end. For example, rows [a, b] plus
        // a new a give [b, a].
        return writeMarker(path, others.filterNot { it.localId == job.localId } + job)
    }

    /**
     * Replaces the `jobId` of the row whose `localId == localId` in the marker inside [path].
     *
     * A marker that is missing, unreadable or has no such row is left untouched.
     *
     * @return the write error, or null when the marker was written or nothing was to be written.
     */
    fun updateJobId(path: Path, localId: String, newJobId: String): String? {
        val existing = findMarker(path) ?: return null
        // Unreadable markers are never rewritten here, for the same reason as in addJob. The
        // caller still gets null.
        if (existing.unreadable != null) return null
        if (existing.jobs.none { it.localId == localId }) return null
        val updated = existing.jobs.map { if (it.localId == localId) it.copy(jobId = newJobId) else it }
        return writeMarker(path, updated)
    }

    /**
     * Removes the job with [localId] from the marker in [path]; deletes the file when that was the last job.
     */
    fun removeJob(path: Path, localId: String): RemovalResult {
        val existing = findMarker(path) ?: return RemovalResult.NotThere
        if (existing.unreadable != null) {
            return RemovalResult.Failed(
                "${existing.markerFile} ${existing.unreadable}, so NightFront left it in place; " +
                    "if no job is using ${path.fileName}, delete it by hand.",
            )
        }
        // Checked before filtering so that a marker without the row is not rewritten with
        // identical content.
        if (existing.jobs.none { it.localId == localId }) return RemovalResult.NotThere
        val remaining = existing.jobs.filterNot { it.localId == localId }
        if (remaining.isEmpty()) {
            return try {
                // The file may already be gone by now; deleteIfExists then does nothing, and the
                // job still counts as removed.
                Files.deleteIfExists(existing.markerFile)
                RemovalResult.Removed
            } catch (failure: Throwable) {
                RemovalResult.Failed(
                    "${existing.markerFile} could not be deleted (${failure.message ?: failure.javaClass.simpleName}) " +
                        "— every move of ${path.fileName} on every machine waits on it; delete it by hand.",
                )
            }
        }
        // A failed rewrite leaves the old file (and the id) in place.
        val writeError = writeMarker(path, remaining) ?: return RemovalResult.Removed
        return RemovalResult.Failed("$writeError — every move of ${path.fileName} on every machine waits on it; delete it by hand.")
    }

    /**
     * Writes [jobs] to `.nightfront-remote-job` inside [path] through a temp file and a rename. The temp name carries this machine's host
     * name and this process's id.
     *
     * @return a sentence naming the marker on write failure; null on success.
     */
    private fun writeMarker(path: Path, jobs: List<Job>): String? {
        val destination = path.resolve(MARKER_FILE_NAME)
        // The temp file sits beside the marker and carries host and pid. Two machines or processes
        // writing into a shared folder therefore never write the same temp file.
        val temporary = path.resolve(tempMarkerName(machineId, processId))
        return try {
            Files.writeString(temporary, json.encodeToString(MarkerFile.serializer(), MarkerFile(PROTOCOL_VERSION, jobs)))
            try {
                // With an atomic rename, a reader sees either the old marker or the new one, never
                // a half-written file.
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (notMovable: AtomicMoveNotSupportedException) {
                // This fallback still replaces the marker, but a reader may catch the file
                // mid-replace.
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING)
            }
            null
        } catch (failure: Exception) {
            // Best-effort cleanup of the temp file; a cleanup failure is ignored, the write error below already carries the reason.
            runCatching { Files.deleteIfExists(temporary) }
            "The remote-job marker $destination could not be written: ${failure.message ?: failure.javaClass.simpleName}."
        }
    }

    /** This machine's host name, used in temp file names. */
    private val machineId: String by lazy { HostIdentity.resolveHostname() }

    /** This JVM's process id, or 0 when it cannot be had. */
    private val processId: Long by lazy {
        // With pid 0, every process on this host whose pid lookup also failed shares one temp
        // name.
        runCatching { ProcessHandle.current().pid() }.getOrDefault(0L)
    }

    /**
     * The temp name for [host] and [pid]: `.nightfront-remote-job.<host>-<pid>.tmp`. Every character of [host] other than a letter,
     * digit, '-' or '_' becomes '_'; the result is cut to 64 characters, and `host` stands in when nothing is left.
     */
    internal fun tempMarkerName(host: String, pid: Long): String {
        // The mapping keeps the length, so only an empty [host] leaves nothing. isLetterOrDigit
        // also accepts non-ASCII letters. For example, "build.box:1" becomes "build_box_1".
        val safeHost = host.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("").take(64)
        return "$MARKER_FILE_NAME.${safeHost.ifEmpty { "host" }}-$pid.tmp"
    }

    /**
     * A one-line sentence saying why [action] must wait, or null when nothing is found.
     *
     * Looks for a marker in [directory] itself, then in each of its subfolders, then one level further down inside each subfolder whose
     * name is a session folder name. Subfolders that cannot be listed are skipped.
     */
    fun describeBlocker(action: String, directory: Path): String? {
        // The first marker found wins, in this order: the folder itself, all direct subfolders,
        // then the session folders' subfolders. An unreadable marker blocks just like a readable
        // one.
        findMarker(directory)?.let { return describeFound(action, it) }
        val children = listSubfolders(directory) ?: return null
        for (child in children) findMarker(child)?.let { return describeFound(action, it) }
        for (child in children) {
            // Only subfolders whose name passes SessionFolders.isFolderName are searched one level
            // deeper.
            if (!SessionFolders.isFolderName(child.name)) continue
            for (claim in listSubfolders(child) ?: emptyList()) {
                findMarker(claim)?.let { return describeFound(action, it) }
            }
        }
        return null
    }

    /**
     * A one-line sentence for the marker directly inside [target], else the one directly inside [sourceDirectory], or null when neither
     * holds one.
     */
    fun describeBlockerAcrossScope(action: String, target: Path?, sourceDirectory: Path): String? {
        // The target is checked first, so its marker is the one reported when both folders hold
        // one.
        if (target != null) findMarker(target)?.let { return describeFound(action, it) }
        return findMarker(sourceDirectory)?.let { describeFound(action, it) }
    }

    /** [directory]'s non-hidden subfolders sorted by name, or null when it is not a directory or cannot be listed. */
    private fun listSubfolders(directory: Path): List<Path>? {
        if (!Files.isDirectory(directory)) return null
        return try {
            // The filtered list is built before `use` closes the stream, so nothing reads the
            // stream after it is closed.
            Files.newDirectoryStream(directory).use { stream ->
                stream.filter { Files.isDirectory(it) && !it.name.startsWith(".") }
                    .sortedBy { it.name }
            }
        } catch (failure: Throwable) {
            null
        }
    }

    /**
     * The one-line sentence telling that [action] must wait because of [found]. A marker that cannot be read says so in an extra
     * sentence.
     */
    fun describeFound(action: String, found: MarkerSearchResult): String {
        // Only the first job is spelled out; the rest are counted. With three jobs the text reads
        // "… and 2 more".
        val leadJob = found.jobs.firstOrNull()
        val details = listOfNotNull(
            leadJob?.label,
            leadJob?.effectiveJobId?.let { "job $it" },
            leadJob?.clientHost?.let { "sent from $it" },
            leadJob?.peerName?.let { "running on $it" },
        ).joinToString(", ")
        val more = if (found.jobs.size > 1) " and ${found.jobs.size - 1} more" else ""
        // When the lead job has no readable fields, the parenthetical is dropped, and with it the
        // count of further jobs.
        val parenthetical = if (details.isEmpty()) "" else " ($details$more)"
        // An unreadable marker has no jobs, so its sentence carries only the reason.
        val unreadable = found.unreadable?.let { " The marker $it." }.orEmpty()
        return "$action must wait: a job sent to another machine is using ${found.folder.fileName}$parenthetical — ${found.markerFile} " +
            "says so.$unreadable NightFront removes that file when the job is collected or abandoned; if the machine that sent it is gone " +
            "for good, delete the file by hand."
    }

    // --- Marker parsing -------------------------------------------------------------------------------------------------------------

    /**
     * Reads one JSON object as a [Job]. `clientHost` falls back to `host`, and `label` to `jobLabel`. A field that is present but not a
     * string reads as absent.
     */
    private fun JsonObject.readJob(): Job = Job(
        localId = readFirstString("localId"),
        jobId = readFirstString("jobId"),
        clientHost = readFirstString("clientHost", "host"),
        label = readFirstString("label", "jobLabel"),
        kind = readFirstString("kind"),
        peerName = readFirstString("peerName"),
        dispatchedAt = readFirstString("dispatchedAt"),
    )

    /** First present, non-blank string for any of [keys]; non-strings and blanks read as absent (and fall through to the next key). */
    private fun JsonObject.readFirstString(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
        (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
    }

    private val json = Json {
        // Extra keys in a marker do not stop the MarkerFile serializer from decoding.
        ignoreUnknownKeys = true
        // Lenient parsing lets findMarker accept hand-edited markers that stray from strict JSON.
        isLenient = true
        // Defaults are encoded so that `version` is always written, even though it equals the
        // default.
        encodeDefaults = true
        // Absent fields are written as JSON null, which readFirstString reads back as absent,
        // since null is not a string.
        explicitNulls = true
    }
}
