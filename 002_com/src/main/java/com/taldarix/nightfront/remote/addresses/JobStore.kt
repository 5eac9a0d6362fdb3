package com.taldarix.nightfront.remote.addresses

import com.taldarix.nightfront.processing.FileRetry
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.remote.JobRecord
import com.taldarix.nightfront.remote.SettingsDiffer
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator

/**
 * Owns the per-job directory layout under a root: write the job's `record.json`, enumerate the job
 * directories, and sweep the per-run work sandbox.
 *
 * `scanJobs` and `listJobDirs` only read, while `clearWorkDir` and `deleteTree` are the cleanup helpers.
 */
object JobStore {

    /** Directory under a root that holds one subdir per job. */
    fun runsDir(root: Path): Path = ProcessingRunDirs.remoteJobsDir(root)

    /** The subdir for one job: `<runsDir>/<jobId>/`. */
    fun jobDir(root: Path, jobId: String): Path = runsDir(root).resolve(jobId)

    /** `<jobDir>/record.json`. */
    fun recordFile(jobDir: Path): Path = jobDir.resolve("record.json")

    /** `<jobDir>/work/` — the per-run working sandbox. */
    fun workDir(jobDir: Path): Path = jobDir.resolve("work")

    /**
     * Persist [record] to `<jobDir>/record.json`. Atomic where the filesystem allows, but NOT durable:
     * the temp file is never `fsync`ed and the containing directory is never synced. It writes a sibling
     * `record.json.tmp` and renames it over the target (atomically when possible, a plain replace as a
     * fallback); if the rename fails it deletes the temp and rethrows, leaving the prior record untouched.
     */
    fun writeRecord(jobDir: Path, record: JobRecord) {
        Files.createDirectories(jobDir)
        val target = recordFile(jobDir)
        val temp = jobDir.resolve("record.json.tmp")
        // A `record.json.tmp` left by an earlier failed write is overwritten here.
        Files.writeString(temp, SettingsDiffer.json.encodeToString(JobRecord.serializer(), record))
        try {
            try {
                Files.move(
                    temp,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (unsupported: AtomicMoveNotSupportedException) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (failure: Exception) {
            // A cleanup error is swallowed so that the move failure is the one rethrown.
            runCatching { Files.deleteIfExists(temp) }
            throw failure
        }
    }

    /** Every job directory under the given roots that carries a regular `record.json`, readable or not,
     *  ordered by directory name within each root. */
    fun scanJobs(roots: List<Path>): List<ScanEntry> {
        val entries = mutableListOf<ScanEntry>()
        // Equal roots are scanned once, so the same job is not reported twice.
        for (root in roots.distinct()) {
            val runs = runsDir(root)
            if (!Files.isDirectory(runs)) continue
            // A root whose listing fails contributes no entries instead of failing the whole scan.
            val subdirs = runCatching {
                java.nio.file.Files.list(runs).use { stream ->
                    stream.filter { Files.isDirectory(it) }.toList()
                }
            }.getOrDefault(emptyList())
            // Sorting by name keeps the output stable, since `Files.list` has no defined order.
            for (subdir in subdirs.sortedBy { it.fileName.toString() }) {
                val record = recordFile(subdir)
                // Directories with no `record.json` are skipped, not reported as unreadable.
                if (!Files.isRegularFile(record)) continue
                val outcome = runCatching { JobRecord.fromJson(Files.readString(record)) }
                entries +=
                    outcome.fold(
                        onSuccess = { ScanEntry.Readable(subdir, it) },
                        onFailure = { ScanEntry.Unreadable(subdir, it.message?.lineSequence()?.firstOrNull() ?: it::class.simpleName.orEmpty()) },
                    )
            }
        }
        return entries
    }

    /** Every top-level job directory under one root (whether or not it carries a `record.json`).
     *  Unlike [scanJobs], this never reads or classifies records. */
    fun listJobDirs(root: Path): List<Path> {
        val runs = runsDir(root)
        if (!Files.isDirectory(runs)) return emptyList()
        return runCatching {
            java.nio.file.Files.list(runs).use { stream ->
                stream.filter { Files.isDirectory(it) }.toList()
            }
        }.getOrDefault(emptyList())
    }

    /** The outcome of [clearWorkDir]: how many entries could not be removed and why. */
    data class SweepResult(val failed: Int, val reason: String?)

    /** Remove the recursive contents of `<jobDir>/work/` (and the dir itself), each delete retried via
     *  [FileRetry]. Best-effort per file: a failure is COUNTED here rather than thrown, and the first
     *  failure's reason is kept. An entry that is already gone counts as removed. A missing `work/` is a
     *  successful no-op reporting zero failures. */
    fun clearWorkDir(jobDir: Path): SweepResult {
        val work = workDir(jobDir)
        if (!Files.exists(work)) return SweepResult(failed = 0, reason = null)
        /**
         * One budget is shared by every delete in this sweep, not one per file.
         */
        val budget = FileRetry.RetryBudget()
        var failed = 0
        var reason: String? = null
        runCatching {
            // Reverse path order puts each child ahead of its parent, because a parent path is a
            // prefix of its children's and sorts first. Files are deleted before their
            // directories, and `work` itself goes last.
            Files.walk(work).use { stream ->
                stream.sorted(Comparator.reverseOrder()).forEach { path ->
                    val outcome = runCatching { FileRetry.deleteWithRetry(path, budget) }
                    // A failed delete counts only if the path still exists afterwards, so an entry
                    // removed between the walk and the delete is not a failure.
                    if (outcome.isFailure && Files.exists(path)) {
                        failed++
                        if (reason == null) reason = outcome.exceptionOrNull()?.let { it.message ?: it::class.simpleName }
                    }
                }
            }
        }.onFailure {
            // A failure of the walk itself adds one more failure on top of any per-entry failures
            // already counted.
            failed++
            if (reason == null) reason = it.message ?: it::class.simpleName
        }
        return SweepResult(failed = failed, reason = reason)
    }

    /** Recursively delete [dir] (best-effort, per-entry); returns whether [dir] is gone afterwards. */
    fun deleteTree(dir: Path): Boolean {
        // A missing directory counts as already deleted.
        if (!Files.exists(dir)) return true
        runCatching {
            Files.walk(dir).use { stream ->
                stream.sorted(Comparator.reverseOrder()).forEach { runCatching { Files.deleteIfExists(it) } }
            }
        }
        // Swallowed per-entry errors are judged only by whether the directory still exists.
        return !Files.exists(dir)
    }

    sealed interface ScanEntry {
        data class Readable(val jobDir: Path, val record: JobRecord) : ScanEntry
        data class Unreadable(val jobDir: Path, val reason: String) : ScanEntry
    }
}
