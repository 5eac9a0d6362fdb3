package com.taldarix.nightfront.processing

import java.time.LocalDate

/**
 * What a stacking run hands its listener (log lines and stage results) and how it names the
 * masters it writes.
 */
object StackRunner {
    /** Receives the run's log lines. */
    fun interface Listener {
        fun line(text: String)
    }

    /** Tells the listener how one stage of the group [label] ended, counting the stages so far. */
    fun stage(results: List<StageResult>, listener: Listener, label: String, result: StageResult) {
        val outcome = when {
            result.cancelled -> "cancelled"
            result.ok -> "ok"
            else -> "failed: ${result.error ?: "no reason given"}"
        }
        val time = result.elapsedSec?.let { " (%.1f s)".format(java.util.Locale.ROOT, it) } ?: ""
        listener.line("[$label] stage ${results.size + 1} ${result.stage}: $outcome$time")
    }

    /** The file stem of a master: target, filter, group label and date, joined by underscores. */
    fun masterStem(plannedStack: PlannedStack, label: String, date: LocalDate, filter: String): String =
        listOf(plannedStack.group.key.target ?: "target", filter, label, date.toString())
            .joinToString("_") { it.replace(Regex("[^A-Za-z0-9._-]+"), "-") }
}
