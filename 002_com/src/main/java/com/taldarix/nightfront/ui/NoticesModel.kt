package com.taldarix.nightfront.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Runs of notice lines, newest first. */
internal class NoticesModel private constructor(
    val runs: List<NoticeRun>,
) {
    val totalLines: Int get() = runs.sumOf { it.lines.size }
    val isEmpty: Boolean get() = runs.isEmpty()
    /** The last line of the newest run. */
    val lastLine: String? get() = runs.firstOrNull()?.lines?.lastOrNull()

    /** Prepends a run of [lines]; unchanged when [lines] is empty. */
    fun withRun(lines: List<String>, at: Instant, cause: String? = null) =
        when {
            // An empty run is never stored, so replaceRun with no lines only drops the runs of
            // that cause.
            lines.isEmpty() -> this
            else -> NoticesModel(
                listOf(NoticeRun(at, cause, lines.toList())) + runs,
            )
        }

    /** Drops every run of [cause] and prepends the new one. */
    fun replaceRun(cause: String, lines: List<String>, at: Instant) =
        NoticesModel(runs.filterNot { run -> run.cause == cause }).withRun(lines, at, cause)

    /** The empty model. */
    fun cleared(): NoticesModel = EMPTY

    /** "" when empty / "N from the last <producer>" / "N" for one run / "N from M runs" for several. */
    fun summary(): String = when {
        runs.isEmpty() -> ""
        // E.g. one run of 3 lines with cause "plan" gives "3 from the last plan"; runs of 2 and 3
        // lines give "5 from 2 runs".
        runs.size == 1 ->
            runs[0].cause?.let { "$totalLines from the last $it" } ?: "$totalLines"
        else -> "$totalLines from ${runs.size} runs"
    }

    /**
     * Compares by runs, which are data classes, so two models holding equal runs are equal.
     */
    override fun equals(other: Any?): Boolean = other is NoticesModel && other.runs == runs

    override fun hashCode(): Int = runs.hashCode()

    override fun toString(): String = "NoticesModel($runs)"

    companion object {
        val EMPTY = NoticesModel(emptyList())

        /** 24-hour HH:mm. */
        private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")

        /** "<time> <cause>"; the bare time for an unnamed producer. */
        fun format(run: NoticeRun, zone: ZoneId = ZoneId.systemDefault()): String {
            val clock = TIME_FORMAT.format(run.at.atZone(zone))
            val cause = run.cause
            return if (cause != null) "$clock $cause" else clock
        }
    }
}
