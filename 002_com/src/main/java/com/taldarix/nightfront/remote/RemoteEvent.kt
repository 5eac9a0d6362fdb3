package com.taldarix.nightfront.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * One event of a remote job, serialized as JSON.
 *
 * There are three kinds of events:
 *
 * - [Line] — one text line on a named channel.
 * - [Stage] — one pipeline-stage result, carrying a [WireStageResult].
 * - [State] — a job state, with an optional [JobOutcomeWire].
 */
@Serializable
sealed interface RemoteEvent {
    /**
     * Encoding goes through the RemoteEvent type so each object carries its SerialName ("line",
     * "stage" or "state") for polymorphic decoding. Decoding drops blank or undecodable lines, so
     * the result may be shorter than what was encoded. An empty list encodes to an empty string,
     * which decodes back to an empty list.
     */
    companion object Codec {
        /**
         * Encodes the given events as newline-delimited JSON, one single-line JSON
         * object per event, without a trailing newline.
         */
        fun encodeAll(events: List<RemoteEvent>): String =
            events.joinToString("\n") { SettingsDiffer.json.encodeToString<RemoteEvent>(it) }

        /**
         * Decodes a newline-delimited JSON bundle to a list of [RemoteEvent]s.
         * Empty or blank lines are ignored, and so is any line that cannot be decoded.
         */
        fun decodeAll(s: String): List<RemoteEvent> =
            s.lineSequence()
                .filter { it.isNotBlank() }
                .mapNotNull { runCatching { SettingsDiffer.json.decodeFromString<RemoteEvent>(it) }.getOrNull() }
                .toList()
    }

    /** One streamed text line on a named channel. */
    @Serializable
    @SerialName("line")
    data class Line(
        val channel: String,
        val text: String,
    ) : RemoteEvent

    /** One pipeline-stage result. */
    @Serializable
    @SerialName("stage")
    data class Stage(
        /** Human-readable stage label. */
        val label: String,
        /** The stage's result snapshot. */
        val stage: WireStageResult,
    ) : RemoteEvent

    /** Job state, with the job's outcome if there is one. */
    @Serializable
    @SerialName("state")
    data class State(
        val state: String,
        val outcome: JobOutcomeWire?,
    ) : RemoteEvent
}
