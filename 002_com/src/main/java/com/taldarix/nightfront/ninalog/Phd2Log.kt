package com.taldarix.nightfront.ninalog

import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.CancellationException

/**
 * The guiding sessions on [nights] found in a folder's PHD2 guide logs, merged by begin time:
 * where several files hold a session with the same begin time, the one with the most frames
 * and drops is kept. Unreadable files are skipped and named in [errors].
 */
class Phd2Log(
    /** The PHD2 folder the plan is read from. */
    val path: Path,
    val nights: Set<LocalDate>,
    val sessions: List<Phd2Session>,
    private val fileCount: Int,
    private val parsedCount: Int,
    /** Per-file read failures, each as "file name: message". */
    val errors: List<String>,
    /** The parse counts summed over the files that held sessions on [nights]. */
    val stats: Phd2ParseStats,
    /** Why the plan is empty, or null when the folder was read. */
    val message: String?,
    val options: NightZoneResolver
) {
    fun sessionsOn(date: LocalDate): List<Phd2Session> =
        sessions.filter { it.date == date }

    /**
     * Sorted dates that have sessions; may be fewer than nights.
     */
    val nightDates: Set<LocalDate>
        get() = sessions.mapTo(sortedSetOf()) { it.date }

    private class SessionOrder : Comparator<Phd2Session> {
        override fun compare(a: Phd2Session, b: Phd2Session): Int =
            compareValues(a.begin, b.begin)
    }

    companion object {

        /**
         * Reads [path]'s PHD2 guide logs for [nights], reporting progress to [cancelled] per
         * file. A missing or unreadable folder, or one without guide logs, gives an empty plan
         * with a [message] instead of throwing. [reader] lists the log files.
         */
        fun read(
            path: Path,
            nights: Set<LocalDate>,
            options: NightZoneResolver,
            cancelled: FractionRange = FractionRange.noOp,
            reader: (Path) -> List<Path> = LogFiles::list,
        ): Phd2Log {
            // Checked here because the default reader returns an empty list for a missing folder,
            // which would give the wrong message.
            if (!Files.isDirectory(path)) return failure(path, nights, options, "The PHD2 folder is not there: $path")
            val files =
                try {
                    reader(path)
                } catch (e: IOException) {
                    return failure(path, nights, options, "The PHD2 folder cannot be read: ${e.message ?: e::class.simpleName}")
                } catch (e: UncheckedIOException) {
                    // An UncheckedIOException wraps the real IOException, so its cause gives the
                    // message shown.
                    val cause = e.cause ?: e
                    return failure(path, nights, options, "The PHD2 folder cannot be read: ${cause.message ?: cause::class.simpleName}")
                }
            if (files.isEmpty()) return failure(path, nights, options, "No PHD2 guide log in $path")
            val bySession = LinkedHashMap<LocalDateTime, Phd2Session>()
            var stats = Phd2ParseStats()
            var duplicates = 0
            var parsed = 0
            val errors = mutableListOf<String>()
            // Progress is reported before each file, so four files report 0, 0.25, 0.5 and 0.75.
            files.forEachIndexed { i, file ->
                cancelled.reached(i.toDouble() / files.size)
                // Cancellation propagates; any other failure skips the file and is recorded.
                val result =
                    try {
                        Phd2LogReader.parse(FileStreamSource.fromPath(file), cancelled)
                    } catch (e: CancellationException) {
                        // Rethrown before the general catch so that a cancel stops the whole read
                        // instead of being recorded as a file error.
                        throw e
                    } catch (e: Exception) {
                        errors.add("${file.fileName}: ${e.message ?: e::class.simpleName}")
                        return@forEachIndexed
                    }
                parsed += 1
                val forNights = result.sessions.filter { it.date in nights }
                // Adds the whole file's counts, including sessions on other nights, once the file
                // holds any session on nights.
                if (forNights.isNotEmpty()) stats = stats + result.stats
                forNights.forEach { request ->
                    val kept = bySession[request.begin]
                    if (kept == null) {
                        bySession[request.begin] = request
                    } else {
                        // Counts every repeat, so three files sharing one begin time give 2.
                        duplicates += 1
                        // Only a strictly higher score replaces the kept session, so on a tie the
                        // session from the earlier file in list order stays. With frames+dropped
                        // of 120 and 120, the first file's session wins.
                        if (score(request) > score(kept)) bySession[request.begin] = request
                    }
                }
            }
            // Reached even when every file failed, so progress always ends complete.
            cancelled.reached(1.0)
            return Phd2Log(
                path = path,
                nights = nights,
                sessions = bySession.values.sortedWith(SessionOrder()),
                fileCount = files.size,
                parsedCount = parsed,
                errors = errors,
                stats = stats.copy(duplicateSessions = duplicates),
                message = null,
                options = options,
            )
        }

        private fun score(request: Phd2Session): Int =
            request.frames.size + request.dropped.size

        private fun failure(
            path: Path,
            nights: Set<LocalDate>,
            options: NightZoneResolver,
            message: String,
            fileCount: Int = 0,
        ): Phd2Log =
            Phd2Log(
                path = path,
                nights = nights,
                sessions = emptyList(),
                fileCount = fileCount,
                parsedCount = 0,
                errors = emptyList(),
                stats = Phd2ParseStats(),
                message = message,
                options = options,
            )
    }
}
