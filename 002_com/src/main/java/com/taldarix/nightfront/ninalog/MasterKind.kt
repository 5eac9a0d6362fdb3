package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * A kind of master event. Every event kind implements this so [NinaProcessLog.points] is one list;
 * a consumer that wants a subset filters with `filterIsInstance`.
 * [seq] is the event's sequence number and [at] its timestamp.
 */
sealed interface MasterKind {
    /**
     * Shared by every kind so one mixed list reads it without casting.
     */
    val seq: Long get() = sequence
    val at: LocalDateTime get() = timestamp

    /** The same two values under the names some kinds declare; each pair reads the other. */
    val sequence: Long get() = seq
    val timestamp: LocalDateTime get() = at
}

/** The names the event kinds and their readers give [MasterKind]. */
typealias NinaLogEvent = MasterKind
typealias NinaEvent = MasterKind
