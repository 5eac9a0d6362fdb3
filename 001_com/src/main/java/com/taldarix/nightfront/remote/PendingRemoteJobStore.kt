package com.taldarix.nightfront.remote

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Persistence for jobs dispatched to other machines: atomic replace, one
 * entry per id, and a file that EXISTS but cannot be read or parsed is an
 * ERROR the caller surfaces, never an empty list (that would orphan every
 * outstanding remote job).
 */
class PendingRemoteJobStore(private val file: Path) {

    sealed interface LoadState {
        data class Ok(val jobs: List<PendingRemoteJob>) : LoadState
        data class Unreadable(val reason: String) : LoadState
    }

    /** A read that distinguishes "no file" from "unreadable file". */
    fun loadState(): LoadState = synchronized(lock) { readJobsFile() }

    /** Empty when there is no file — and NOT when the file is unreadable. */
    fun loadJobs(): List<PendingRemoteJob> =
        (loadState() as? LoadState.Ok)?.jobs ?: emptyList()

    /** Replace-same-id, else append. Null on success, the file-named reason on failure. */
    fun upsertJob(job: PendingRemoteJob): String? =
        mutateJobs { jobs -> jobs.filterNot { it.jobId == job.jobId } + job }

    /** The job with [jobId], transformed by [transform]; a no-op if absent. */
    fun updateJob(jobId: String, transform: (PendingRemoteJob) -> PendingRemoteJob): String? =
        mutateJobs { jobs -> jobs.map { if (it.jobId == jobId) transform(it) else it } }

    fun removeJob(jobId: String): String? =
        mutateJobs { jobs -> jobs.filterNot { it.jobId == jobId } }

    private fun mutateJobs(transform: (List<PendingRemoteJob>) -> List<PendingRemoteJob>): String? =
        synchronized(lock) {
            // Every mutation rereads the file under the lock, so it starts from what is on disk.
            // An unreadable file is reported and left untouched, never replaced by the transform's
            // output.
            when (val current = readJobsFile()) {
                is LoadState.Unreadable ->
                    "${current.reason} NightFront will not overwrite it; move it aside to continue."
                is LoadState.Ok -> {
                    val next = transform(current.jobs)
                    // Unmatched entries stay the same objects, so a no-op update or removing an
                    // absent id leaves the list equal and skips the write, returning null.
                    if (next == current.jobs) null else writeJobs(next)
                }
            }
        }

    private fun readJobsFile(): LoadState {
        if (!Files.exists(file)) return LoadState.Ok(emptyList())
        return try {
            val raw = Files.readString(file)
            // A blank file counts as no jobs, not as unreadable.
            if (raw.isBlank()) LoadState.Ok(emptyList())
            else LoadState.Ok(jsonFormat.decodeFromString(PendingRemoteJobsFile.serializer(), raw).jobs)
        } catch (e: Exception) {
            val detail = e.message?.lineSequence()?.firstOrNull() ?: e::class.simpleName
            LoadState.Unreadable(
                "The list of jobs sent to other machines ($file) could not be read: $detail.",
            )
        }
    }

    private fun writeJobs(jobs: List<PendingRemoteJob>): String? {
        val tmp = file.resolveSibling("${file.fileName}.tmp")
        return try {
            file.parent?.let { Files.createDirectories(it) }
            Files.writeString(
                tmp,
                jsonFormat.encodeToString(PendingRemoteJobsFile.serializer(), PendingRemoteJobsFile(1, jobs)),
            )
            // With ATOMIC_MOVE a reader sees either the old file or the complete new one. The
            // plain move below only runs where that is unsupported.
            try {
                Files.move(
                    tmp, file,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
            }
            null
        } catch (e: Exception) {
            runCatching { Files.deleteIfExists(tmp) }
            val detail = e.message ?: e::class.simpleName
            "The list of jobs sent to other machines ($file) could not be written: $detail."
        }
    }

    companion object {
        /**
         * The lock is in the companion, so every store in the process shares it, whichever file
         * each one uses.
         */
        private val lock = Any()

        private val jsonFormat = Json {
            prettyPrint = true
            encodeDefaults = true
            // Extra fields in the file are ignored rather than making the whole file unreadable.
            ignoreUnknownKeys = true
        }

        fun defaultPath(): Path = Path.of(
            System.getProperty("user.home"), ".config", "nightfront", "remote-jobs.json"
        )

        fun newId(): String = UUID.randomUUID().toString()

        fun parseInstant(value: String?): Instant? =
            value?.let { runCatching { Instant.parse(it) }.getOrNull() }
    }
}
