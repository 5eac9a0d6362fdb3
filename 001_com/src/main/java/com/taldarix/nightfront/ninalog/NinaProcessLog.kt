package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/** Parsed log of one NINA process. */
data class NinaProcessLog(
    val id: String,
    val version: String?,
    val launch: LocalDateTime?,
    val files: List<String>,
    val spans: List<LogEntry2>,
    val triggers: List<EventRecord>,
    val points: List<Directive>,
    val tags: Set<LogTag>,
    val utcOffsetsMinutes: Set<Int>,
    val stats: ParseStats
) {
    /**
     * Recomputed on every access.
     */
    val flaggedSpans: List<LogEntry2> get() = spans.filter { it.isFlagged() }

    /** True when any tag is set. */
    fun hasTags(): Boolean = tags.isNotEmpty()
}
