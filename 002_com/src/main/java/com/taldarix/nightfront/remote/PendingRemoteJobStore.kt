package com.taldarix.nightfront.remote

import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.MirrorDoc
import com.taldarix.nightfront.store.RemoteJobRow
import com.taldarix.nightfront.store.RowSync
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The remote jobs this NightFront sent, kept in a JSON file and read and
 * written through [FileBackedCache] as one row per job.
 */
class PendingRemoteJobStore(
    private val file: Path,
) {
    /**
     * Result of reading the list of jobs. An unreadable list is kept apart
     * from an empty one, so that [upsert], [update] and [remove] do not
     * replace a list they failed to read.
     */
    sealed interface RemoteJobsResult {
        data class Ok(val jobs: List<PendingRemoteJob>) : RemoteJobsResult

        data class Unreadable(val reason: String) : RemoteJobsResult
    }

    private val fileStore: FileBackedCache<PendingRemoteJobsFile, RemoteJobRow> =
        FileBackedCache(
            LocalStore.FACTORY.openAt(file.toAbsolutePath().parent),
            file,
            RowSync.RootSync,
            PendingRemoteJobsFile.serializer(),
            jsonFormat,
            ::encodeFile,
            ::decodeFile,
            ::mergeFiles,
        )

    /** A blank file reads as an empty list. */
    private fun parse(text: String): PendingRemoteJobsFile =
        if (text.isBlank()) PendingRemoteJobsFile() else jsonFormat.decodeFromString(PendingRemoteJobsFile.serializer(), text)

    /** Reads the persisted jobs; a failure becomes [RemoteJobsResult.Unreadable]. */
    private fun readFile(): RemoteJobsResult = try {
        // A load that returns null reads as no jobs.
        RemoteJobsResult.Ok(fileStore.load(::parse)?.jobs ?: emptyList())
    } catch (failure: Exception) {
        RemoteJobsResult.Unreadable(
            "The list of jobs sent to other machines ($file) could not be read: " +
                "${failure.message?.lineSequence()?.firstOrNull() ?: failure::class.simpleName}.",
        )
    }

    /** Writes [jobs]; null on success, else a message. */
    private fun writeJobs(jobs: List<PendingRemoteJob>): String? {
        val tmp = file.resolveSibling("${file.fileName}.tmp")
        return try {
            // The version written is always 1.
            fileStore.save(PendingRemoteJobsFile(version = 1, jobs = jobs)) {
                writeAtomically(tmp, jobs)
            }
            null
        } catch (failure: Exception) {
            // Drops a leftover temporary file; runCatching keeps a failed delete from replacing
            // the original error message.
            runCatching { Files.deleteIfExists(tmp) }
            "The list of jobs sent to other machines ($file) could not be written: " +
                "${failure.message ?: failure::class.simpleName}."
        }
    }

    /** Reads the jobs under the process lock. */
    fun readJobsResult(): RemoteJobsResult = synchronized(lock) { readFile() }

    /** Snapshot of the jobs, empty when unreadable. */
    fun loadJobs(): List<PendingRemoteJob> = (readJobsResult() as? RemoteJobsResult.Ok)?.jobs ?: emptyList()

    /** Insert or replace [job] by localId. null or a visible message. */
    fun upsert(job: PendingRemoteJob): String? = modifyJobs { replaceJob(job, it) }

    /** Apply [transform] to the job with [localId]. null or a visible message. */
    fun update(
        localId: String,
        transform: (PendingRemoteJob) -> PendingRemoteJob,
    ): String? = modifyJobs { list -> mapJobsById(localId, transform, list) }

    /** Drop the job with [localId]. null or a visible message. */
    fun remove(localId: String): String? = modifyJobs { removeJob(localId, it) }

    /** Applies [transform] under the process lock and writes the result if it changed. null or a message. */
    private fun modifyJobs(transform: (List<PendingRemoteJob>) -> List<PendingRemoteJob>): String? = synchronized(lock) {
        // An unreadable file returns before the transform runs, so a list that failed to parse is
        // never overwritten with an edit of an empty one.
        val current = when (val state = readFile()) {
            is RemoteJobsResult.Unreadable ->
                return "${state.reason} " +
                    "NightFront will not overwrite it; move it aside to continue."
            is RemoteJobsResult.Ok -> state.jobs
        }
        val edited = transform(current)
        // Data class equality compares the lists element by element, so removing or updating an
        // absent localId writes nothing and returns null.
        if (edited == current) null else writeJobs(edited)
    }

    // ──────────────────────────── atomic persistence ────────────────────────────

    private fun writeAtomically(tmp: Path, jobs: List<PendingRemoteJob>) {
        // Creates missing directories so the first save works before the config folder exists.
        file.parent?.let { Files.createDirectories(it) }
        Files.writeString(tmp, jsonFormat.encodeToString(PendingRemoteJobsFile.serializer(), PendingRemoteJobsFile(version = 1, jobs = jobs)))
        try {
            // With ATOMIC_MOVE a reader sees either the old file or the new one whole; where the
            // file system cannot do that, a plain replacing move is used.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Header of the mirrored doc: the version alone; the jobs are the rows. */
    @Serializable
    private data class VersionOnly(val version: Int)

    companion object {
        private val jsonFormat = Json {
            prettyPrint = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        private val rowJson = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        /**
         * Held in the companion, so every store in the process shares one lock, whichever file it
         * points at.
         */
        private val lock = Any()

        /** One row per job, keyed by localId; the header holds the version. */
        private fun encodeFile(value: PendingRemoteJobsFile): MirrorDoc<RemoteJobRow> = MirrorDoc(
            header = """{"version":${value.version}}""",
            rows = value.jobs.map { RemoteJobRow(it.localId, rowJson.encodeToString(PendingRemoteJob.serializer(), it)) },
        )

        private fun decodeFile(doc: MirrorDoc<RemoteJobRow>): PendingRemoteJobsFile = PendingRemoteJobsFile(
            version = rowJson.decodeFromString(VersionOnly.serializer(), doc.header).version,
            jobs = doc.rows.map { rowJson.decodeFromString(PendingRemoteJob.serializer(), it.payloadJson) },
        )

        /**
         * Both sides in ONE doc: the higher version wins and every job is kept by
         * localId, [second]'s copy taking the slot.
         */
        private fun mergeFiles(
            first: PendingRemoteJobsFile,
            second: PendingRemoteJobsFile,
        ): PendingRemoteJobsFile {
            // Insertion order keeps a job where it first appeared while the later copy replaces
            // it: first [a1, b1] and second [b2, c2] give [a1, b2, c2].
            val byId = LinkedHashMap<String, PendingRemoteJob>()
            for (job in first.jobs) byId[job.localId] = job
            for (job in second.jobs) byId[job.localId] = job
            return PendingRemoteJobsFile(
                version = maxOf(first.version, second.version),
                jobs = byId.values.toList(),
            )
        }

        /** Drops any job with the same localId and appends [job]. */
        private fun replaceJob(
            job: PendingRemoteJob,
            jobs: List<PendingRemoteJob>,
        ): List<PendingRemoteJob> = jobs.filterNot { it.localId == job.localId } + job

        private fun mapJobsById(
            localId: String,
            transform: (PendingRemoteJob) -> PendingRemoteJob,
            jobs: List<PendingRemoteJob>,
        ): List<PendingRemoteJob> = jobs.map { if (it.localId == localId) transform(it) else it }

        private fun removeJob(
            localId: String,
            jobs: List<PendingRemoteJob>,
        ): List<PendingRemoteJob> = jobs.filterNot { it.localId == localId }

        /** Default location under the user's home. */
        fun defaultPath(): Path = Path.of(System.getProperty("user.home"), ".config", "nightfront", "remote-jobs.json")

        /** A new random UUID string. */
        fun newId(): String = UUID.randomUUID().toString()

        /**
         * Null or an unparseable timestamp gives null instead of throwing.
         */
        fun parseInstant(value: String?): Instant? = value?.let { runCatching { Instant.parse(it) }.getOrNull() }
    }
}
