package com.taldarix.nightfront.ui

/**
 * Markers placed on a session timeline: a span between two epoch-second instants,
 * or a note attached to a [ReservationMessage].
 */
sealed interface SessionMarker {
    /** A span from [startEpochSec] to [endEpochSec] with optional notes at either end. */
    class TimeSpanMarker(
        val startEpochSec: Long,
        val endEpochSec: Long,
        val startNote: String?,
        val endNote: String?,
    ) : SessionMarker

    /** A note on [target] with an optional [label] and [detail]. */
    class NoteMarker(
        val target: ReservationMessage,
        val label: String? = null,
        val detail: String? = null,
    ) : SessionMarker
}
