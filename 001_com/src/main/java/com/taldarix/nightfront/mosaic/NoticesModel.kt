package com.taldarix.nightfront.mosaic

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The notices history: runs newest first, each with its lines. Only the
 * latest line is meant to show unless the user expands the history.
 */
class NoticesModel private constructor(
    /** Newest first: the rolling history. */
    val runs: List<NoticeRun>,
) {
    /** Lines across all runs. */
    val totalLineCount: Int get() = runs.sumOf { it.lines.size }

    val isEmpty: Boolean get() = runs.isEmpty()

    /** The last (most recent on screen) line of the latest run, if any. */
    val latestLine: String? get() = runs.firstOrNull()?.lines?.lastOrNull()

    /** A new run arrived: it goes on top. Empty [lines] leave the model unchanged. */
    fun addRun(lines: List<String>, timestamp: Instant, cause: String? = null): NoticesModel {
        // An empty run is never stored, so every run in the history has at least one line.
        if (lines.isEmpty()) return this
        // The new run is put in front, which keeps the list newest first.
        return NoticesModel((listOf(NoticeRun(timestamp, cause, lines.toList())) + runs))
    }

    /**
     * A new run of the same kind ([cause]) replaces the earlier runs of
     * that kind and goes to the top: a stable build notice instead of one
     * row per tile edit. Runs of other kinds are untouched.
     */
    fun replaceRun(cause: String, lines: List<String>, timestamp: Instant): NoticesModel =
        NoticesModel(runs.filterNot { it.cause == cause }).addRun(lines, timestamp, cause)

    /**
     * This ignores the receiver and always returns the shared EMPTY instance.
     */
    fun empty(): NoticesModel = EMPTY

    /** Parenthesized summary: `13 from the last build` for one run, else `15 from 3 runs`. */
    fun summary(): String {
        if (runs.isEmpty()) return ""
        if (runs.size == 1) {
            val cause = runs[0].cause
            // For example, one run with cause "build" and 13 lines gives "13 from the last build".
            // With no cause it gives just "13".
            return if (cause != null) "$totalLineCount from the last $cause" else "$totalLineCount"
        }
        // For example, three runs of 5 lines each give "15 from 3 runs". Causes are not shown once
        // there is more than one run.
        return "$totalLineCount from ${runs.size} runs"
    }

    /**
     * Equality depends only on the runs, so models built separately with equal runs compare equal.
     */
    override fun equals(other: Any?): Boolean = other is NoticesModel && other.runs == runs

    override fun hashCode(): Int = runs.hashCode()

    override fun toString(): String = "NoticesModel($runs)"

    companion object {
        val EMPTY: NoticesModel = NoticesModel(emptyList())

        private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

        /** "HH:mm <cause>", or only the time when the run has no cause. */
        fun formatRun(run: NoticeRun, zone: ZoneId = ZoneId.systemDefault()): String {
            // Times use a 24-hour clock in the given zone, for example "21:05 build".
            val time: String = TIME_FORMAT.format(run.at.atZone(zone))
            return if (run.cause != null) "$time ${run.cause}" else time
        }
    }
}
