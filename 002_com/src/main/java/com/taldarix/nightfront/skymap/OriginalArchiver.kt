package com.taldarix.nightfront.skymap

import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException

/**
 * Copies the entries' original files into the gallery and records them, and
 * sweeps unfinished copies and archived files whose entry is gone.
 *
 * All copying, hashing and sweeping runs on [executor]. A backfill archives one
 * entry per task, so other queued work can run between two entries.
 */
class OriginalArchiver(
    private val store: GalleryStore,
    private val executor: ExecutorService,
    private val onLog: (String) -> Unit = { System.err.println(it) },
    private val onChanged: () -> Unit = {},
) {
    /**
     * Entries the running backfill still has to archive; 0 when none is running.
     * Volatile so readers see the worker's latest write without locking; the
     * worker updates it after each entry, not only on completion.
     */
    @Volatile
    var pending: Int = 0
        private set

    /**
     * Invoked between an archive's hash check of the copied bytes and the move
     * of the copy into place.
     */
    private var beforeCopy: (() -> Unit)? = null

    /**
     * Queues [entryId]'s original for archiving when archiving is enabled.
     * Returns null when disabled or when the store is closing.
     */
    fun archiveIfEnabled(entryId: String): Future<*>? =
        if (store.keepOriginals()) submitArchive(entryId) else null

    /**
     * Queues [entryId]'s original for archiving behind any queued work.
     * Returns null when the store is closing.
     */
    fun submitArchive(entryId: String): Future<*>? = try {
        executor.submit { reportResult(entryId, archiveOriginal(entryId)) }
    } catch (_: RejectedExecutionException) {
        null // the store is closing; nothing can be archived now
    }

    /**
     * Queues the deletion of [entryId]'s archived copy behind any queued work.
     * Re-checked on the worker: nothing is deleted when
     * [GalleryStore.hasOriginalFile] holds for the entry by the time the task runs.
     */
    fun submitDelete(entryId: String): Future<*>? = try {
        executor.submit {
            // If the entry's original file is back by the time this runs, its archived copy is
            // kept.
            if (!store.hasUnreadable(entryId)) {
                if (!store.originals.deleteFilesFor(entryId)) {
                    onLog(
                        "[sky-gallery] the archived original of $entryId " +
                            "could not be deleted",
                    )
                }
                // Listeners are told even when the deletion failed.
                runCatching { onChanged() }
            }
        }
    } catch (_: RejectedExecutionException) {
        null
    }

    /** Queues the removal of unfinished copy files left in the gallery. */
    fun submitTempSweep(): Future<*>? = try {
        executor.submit {
            val removed = store.originals.deleteStaleTempFiles()
            if (removed.isNotEmpty()) {
                onLog("[sky-gallery] swept ${removed.size} unfinished original copy file(s) from the gallery")
            }
        }
    } catch (_: RejectedExecutionException) {
        null
    }

    /** Queues removal of archived files whose gallery entry is gone. */
    fun submitOrphanSweep(): Future<*>? = try {
        executor.submit {
            val removed = store.originals.pruneUnreferenced()
            if (removed.isNotEmpty()) {
                onLog("[sky-gallery] swept ${removed.size} archived original file(s) whose entry is gone from the gallery")
            }
            // Unlike the temp sweep, listeners are told even when nothing was removed.
            runCatching { onChanged() }
        }
    } catch (_: RejectedExecutionException) {
        null
    }

    /**
     * The ids of entries whose original link is readable but whose archived copy
     * is not recorded or cannot be verified on disk.
     */
    fun listOriginalsToArchive(): List<String> =
        store.entries()
            .filter { it.original != null && GalleryStore.linkStatus(it.original) == LinkStatus.Ok }
            .filterNot { it.archived != null && store.originals.verifiedPath(it) != null }
            .map { it.id }

    /**
     * Begins a backfill of originals not yet archived. One run at a time: returns
     * null while a run is going or when the store is closing. The pending list is
     * computed and drained on the worker, so the caller is never blocked.
     */
    fun startArchiveRun(): Future<*>? {
        // Checked and set under one lock so two callers cannot both start a run.
        synchronized(this) {
            if (running) return null
            running = true
        }
        return try {
            executor.submit {
                val ids = try {
                    ArrayDeque(listOriginalsToArchive())
                } catch (exc: Throwable) {
                    onLog("[sky-gallery] the originals to archive could not be listed: $exc")
                    // An empty queue makes archiveNext end the run at once, clearing the flag.
                    ArrayDeque()
                }
                setPending(ids.size)
                archiveNext(ids)
            }
        } catch (_: RejectedExecutionException) {
            // Clears the flag so a later run can start.
            finishRun()
            null
        }
    }

    /** Archives the pending entries one at a time, yielding to the worker queue between each. */
    private fun archiveNext(remaining: ArrayDeque<String>) {
        val id = remaining.removeFirstOrNull() ?: run {
            finishRun()
            return
        }
        try {
            // Each entry is its own task, submitted from the previous one, so anything queued in
            // between runs before the next entry.
            executor.submit {
                try {
                    reportResult(id, archiveOriginal(id))
                } finally {
                    setPending((pending - 1).coerceAtLeast(0))
                    archiveNext(remaining) // queued behind anything a foreground task has jumped in
                }
            }
        } catch (_: RejectedExecutionException) {
            // The entries still queued are dropped and pending is reset to 0.
            finishRun() // the store is closing; abandon the run
        }
    }

    /** Guards against two overlapping backfills. */
    @Volatile
    private var running = false

    private fun finishRun() {
        synchronized(this) { running = false }
        setPending(0)
    }

    private fun setPending(value: Int) {
        // No refresh when nothing changed.
        if (pending == value) return
        pending = value
        // A throwing listener must not break the worker task or the archive chain.
        runCatching { onChanged() } // tell the panel the count changed, not only when it is done
    }

    private fun reportResult(id: String, result: ArchiveResult) {
        when (result) {
            // A failed background archive would otherwise be invisible; the
            // next run retries it.
            is ArchiveResult.Failed ->
                onLog("[sky-gallery] the original of $id was not archived: ${result.reason}")
            ArchiveResult.Archived -> runCatching { onChanged() }
            else -> {}
        }
    }

    /** The outcome of archiving one entry's original. Only [Failed] is logged. */
    sealed interface ArchiveResult {
        /** The entry now names the archived copy. */
        data object Archived : ArchiveResult

        /** The entry already names a copy that is on disk. */
        data object AlreadyArchived : ArchiveResult

        /** The entry is gone, has no original, or the store no longer wants this copy. */
        data object NotWanted : ArchiveResult

        /** The original's file cannot be found. */
        data object Unreachable : ArchiveResult

        /** The original's bytes no longer match the digest its link records. */
        data object Changed : ArchiveResult

        /** Archiving failed for [reason]. */
        data class Failed(val reason: String) : ArchiveResult
    }

    /**
     * Copies [entryId]'s original into the gallery, hashing the bytes while they
     * are copied, and records the copy through [GalleryStore.recordOriginal],
     * which is given the link digest that was read and the record it replaces.
     * Re-runnable: a copy already in place is reused rather than copied again.
     */
    fun archiveOriginal(entryId: String): ArchiveResult {
        val entry = store.entry(entryId) ?: return ArchiveResult.NotWanted

        // Nothing to do when the recorded copy is verified on disk.
        if (entry.archived != null && store.originals.verifiedPath(entry) != null) {
            return ArchiveResult.AlreadyArchived
        }

        // The link is read once and its digest carried to the commit.
        val link = entry.original ?: return ArchiveResult.NotWanted
        // A malformed path throws when parsed; it counts as unreachable, like a missing or
        // non-regular file.
        val source = runCatching { Path.of(link.path) }.getOrNull()
            ?.takeIf { Files.isRegularFile(it) } ?: return ArchiveResult.Unreachable

        val dest = store.originals.resolveFile(entryId, OriginalStore.extensionOf(source.fileName.toString()))
            ?: return ArchiveResult.Failed("$entryId is not a gallery id")
        var copied = false
        try {
            // Dirty means the entry records a copy and a file sits at its recorded path, yet the
            // check above failed to verify it, so that file is stale and is replaced rather than
            // reused.
            val dirty = entry.archived != null && Files.isRegularFile(dest) &&
                dest == store.originals.resolveEntryFile(entry)
            val copyHash = if (dirty || !Files.isRegularFile(dest)) {
                Files.createDirectories(dest.parent)
                // Copied under a temporary name and hashed on the way, then moved
                // into place.
                val temp = dest.resolveSibling("${dest.fileName}.tmp-${UUID.randomUUID()}")
                try {
                    val copyHash = copyAndHash(source, temp)
                    // The copy must match the digest its link recorded; on a mismatch the temp
                    // file is removed in the finally block and the entry is left as it was.
                    if (OriginalStore.sha256Of(temp) != link.fingerprint)
                        return ArchiveResult.Changed
                    beforeCopy?.invoke()
                    // The stale file must go first, or the move below would fail on it.
                    if (dirty) Files.deleteIfExists(dest) // replaces the stale copy
                    // Without REPLACE_EXISTING the move fails if another task placed a file first;
                    // copied stays false and that file is checked against the link digest below.
                    try { Files.move(temp, dest); copied = true } catch (_: FileAlreadyExistsException) { /* beaten to it: verified below */ }
                    if (copied && OriginalStore.sha256Of(dest) != copyHash) {
                        // The file does not read back as the bytes that were copied.
                        runCatching { Files.deleteIfExists(dest) }
                        return ArchiveResult.Failed("the copy in the gallery does not read back as written")
                    }
                    // Null when beaten to the move; the digest is then taken from the file at
                    // dest.
                    if (copied) copyHash else null
                } finally {
                    // After a successful move the temp file no longer exists, so this only removes
                    // abandoned copies.
                    runCatching { Files.deleteIfExists(temp) }
                }
            } else null

            // The file now at `dest` is verified, which may not be the one this
            // task copied.
            if (OriginalStore.sha256Of(dest) != link.fingerprint)
                return ArchiveResult.Failed("${dest.fileName} in the gallery is not this entry's posted original")
            val stored = ArchivedOriginal(
                file = "originals/${dest.fileName}",
                sha256 = copyHash ?: OriginalStore.sha256Of(dest),
                bytes = Files.size(dest),
            )
            // The digest read at the start and the record being replaced go with the commit, so
            // both are as this task saw them, not as they are now.
            return when (val outcome = store.recordArchived(entryId, stored, link.fingerprint, entry.archived)) {
                is Outcome.Failure -> ArchiveResult.Failed(outcome.reason)
                is Outcome.OutcomeSuccess<GalleryStore.ArchiveOutcome> -> when (outcome.value) {
                    GalleryStore.ArchiveOutcome.RECORDED -> ArchiveResult.Archived
                    GalleryStore.ArchiveOutcome.ALREADY_RECORDED -> ArchiveResult.AlreadyArchived
                    // Without an entry or original file, all of its files go;
                    // otherwise only the file this task moved into place.
                    GalleryStore.ArchiveOutcome.NOT_WANTED -> {
                        if (store.entry(entryId) == null && !store.hasUnreadable(entryId))
                            store.originals.deleteFilesFor(entryId)
                        else if (copied) runCatching { Files.deleteIfExists(dest) }
                        ArchiveResult.NotWanted
                    }
                }
            }
        } catch (exc: IOException) {
            // For example "NoSuchFileException: " followed by the message, or only the class name
            // when the message is null.
            return ArchiveResult.Failed("${exc::class.simpleName}${exc.message?.let { ": $it" } ?: ""}")
        }
    }

    /** Copies [source] to [target] while hashing the bytes that are copied. */
    private fun copyAndHash(source: Path, target: Path): String {
        // The digest sees the bytes as they are read from the source, so it describes what was
        // written to the temp file.
        val sha = MessageDigest.getInstance("SHA-256")
        DigestInputStream(Files.newInputStream(source), sha).use { input ->
            Files.newOutputStream(target).use { output -> input.copyTo(output, bufferSize = 64 * 1024) }
        }
        // A SHA-256 digest is 32 bytes, which gives 64 hex characters.
        return with(OriginalStore) { sha.digest().toHex() }
    }
}
