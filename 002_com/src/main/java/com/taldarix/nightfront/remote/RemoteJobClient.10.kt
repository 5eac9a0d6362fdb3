package com.taldarix.nightfront.remote

import io.ktor.client.HttpClient
import java.time.Instant
import kotlinx.c.e.C

// Remote job client. Holds the client's state and the nested result
// types for job listings, lookups, cancels, tracking, submissions and
// submit answers.
class RemoteJobClient(
    private val host: String,
    private val client: HttpClient,
    private val timeoutMillis: Long,
    private val delay: suspend (Long) -> Unit
) : RunExecutor {

    internal data class Listing(
        val records: List<JobRecord>?,
        val reason: String?,
        val answered: Boolean
    )

    sealed interface JobLookup {
        data class Found(val record: JobRecord) : JobLookup

        data object UnknownToPeer : JobLookup

        data class Unreachable(val reason: String) : JobLookup
    }

    sealed interface CancelResult {
        data object Dropped : CancelResult

        data object Stopping : CancelResult

        data object UnknownToPeer : CancelResult

        data class Refused(val reason: String) : CancelResult

        data class Unreachable(val reason: String) : CancelResult
    }

    internal sealed interface TrackResult {
        val lastState: String

        data class Terminal(
            val state: String,
            val outcome: JobOutcomeWire?
        ) : TrackResult {
            // A terminal job's last state is the terminal state itself.
            override val lastState: String
                get() = state
        }

        /**
         * Unlike Terminal, lastState is stored here, since no terminal state is known to stand in
         * for it.
         */
        data class LostContact(
            val reason: String,
            val logTail: List<String>,
            override val lastState: String
        ) : TrackResult
    }

    internal sealed interface SubmitResult {
        data class Accepted(
            val jobId: String,
            val record: JobRecord,
            val settingsEcho: C?,
            val acceptedAt: Instant
        ) : SubmitResult

        /**
         * Busy defaults to false, so a NotStarted built without it reads as a plain refusal.
         */
        data class NotStarted(
            val reason: String,
            val busy: Boolean = false
        ) : SubmitResult

        data class Unknown(val reason: String) : SubmitResult
    }

    /**
     * Private, so these answer types never leave this class; Malformed is kept apart from Refused.
     */
    private sealed interface SubmitAnswer {
        data class Accepted(val accepted: JobAccepted) : SubmitAnswer

        data class Refused(
            val reason: String,
            val code: String?
        ) : SubmitAnswer {
            /**
             * True only when the refusal code is exactly "busy"; a null or any other code counts
             * as not busy.
             */
            val busy: Boolean
                get() = code == "busy"
        }

        data class Malformed(val detail: String) : SubmitAnswer
    }
}
