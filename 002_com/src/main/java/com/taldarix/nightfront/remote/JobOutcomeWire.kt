/*
 * Models a remote job's outcome as a closed set of serializable variants, each tagged on the wire
 * by its serial name, and maps those tag strings back to subtype descriptors.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor

@Serializable
sealed interface JobOutcomeWire {
    @Serializable
    @SerialName("completed")
    data class Completed(
        val result: WireRunResult,
        val exitCode: Int?,
    ) : JobOutcomeWire

    @Serializable
    @SerialName("finishedUnparsed")
    data class FinishedUnparsed(
        val exitCode: Int?,
    ) : JobOutcomeWire

    /**
     * The partial result may be null even for a failure, and exitCode is nullable too.
     */
    @Serializable
    @SerialName("failed")
    data class Failed(
        val reason: String,
        val exitCode: Int?,
        val logTail: List<String>,
        val partial: WireRunResult?,
    ) : JobOutcomeWire

    @Serializable
    @SerialName("cancelled")
    data class Cancelled(
        val partial: WireRunResult?,
    ) : JobOutcomeWire

    @Serializable
    @SerialName("notStarted")
    data class NotStarted(
        val reason: String,
    ) : JobOutcomeWire

    @Serializable
    @SerialName("stack")
    data class Stack(
        val execution: WireStackExecution,
    ) : JobOutcomeWire

    companion object {
        // Maps a subtype's serial name to that subtype's descriptor, or null if unknown.
        val descriptorResolver: (SerialDescriptor, String) -> SerialDescriptor? =
            { descriptor, className -> resolveDescriptor(descriptor, className) }

        private fun resolveDescriptor(descriptor: SerialDescriptor, className: String): SerialDescriptor? =
            when (className) {
                "completed" -> Completed.serializer().descriptor
                "finishedUnparsed" -> FinishedUnparsed.serializer().descriptor
                "failed" -> Failed.serializer().descriptor
                "cancelled" -> Cancelled.serializer().descriptor
                "notStarted" -> NotStarted.serializer().descriptor
                "stack" -> Stack.serializer().descriptor
                else -> null
            }
    }
}
