package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDateTime

/**
 * One item/container node as reconstructed from NINA's sequence events. [seq] is this node's
 * sequence number and [parentSeq] that of its enclosing node, if any. [durationSeconds] is taken from
 * the raw [start]/[end] timestamps; [shiftedEnd] is [end] moved back by [endShift].
 */
data class NinaSpan(
    val seq: Long,
    val kind: SpanKind,
    val nodeClass: String,
    val category: String,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val outcome: SpanOutcome,
    val failureMessage: String?,
    val detail: String,
    val enclosingTarget: String?,
    val exposure: NinaExposure?,
    val filter: String?,
    val pointing: NinaPointing?,
    val parentSeq: Long?,
    val endShift: Duration,
) {
    /**
     * Uses the raw start and end, not shiftedEnd, so endShift never changes it; 1.5 s apart gives
     * 1.5. An end before start gives a negative value.
     */
    val durationSeconds: Double get() = Duration.between(start, end).toNanos() / 1_000_000_000.0
    // The end time with the end shift taken back.
    val shiftedEnd: LocalDateTime get() = end.minus(endShift)
    /**
     * A null exposure or a non-light exposure never counts, whatever the outcome.
     */
    fun isCompletedItem(): Boolean = kind == SpanKind.ITEM && outcome == SpanOutcome.FINISHED && exposure?.isLight == true
    fun isInterruptedItem(): Boolean = kind == SpanKind.ITEM && outcome == SpanOutcome.INTERRUPTED && exposure?.isLight == true
}
