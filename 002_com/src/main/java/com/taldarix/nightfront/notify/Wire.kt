package com.taldarix.nightfront.notify

import kotlinx.coroutines.delay

/** One exchange with a service: a reply with its HTTP status and body, or a transport failure. */
sealed interface Wire {
    /** The request got no reply: [kind] classifies the failure, [message] describes it. */
    data class HttpSuccess(val kind: FailureKind, val message: String) : Wire

    /** The service replied with [status] and [body], whatever the status. */
    data class HttpError(val status: Int, val body: String) : Wire
}

/** The outcome of an API call: its value, or a failure the UI can show. */
sealed interface ApiOutcome<out T> {
    data class ApiSuccess<out T>(val value: T) : ApiOutcome<T>

    data class ApiFailure(val message: String, val kind: FailureKind) : ApiOutcome<Nothing>
}

/** A job step that can send a notification, by its durable id. */
data class JobStep(val id: String, val buttonLabel: String)

object DelayFunctions {
    /** The coroutine delay the clients wait with between a failed send and its retry. */
    fun defaultDelay(): suspend (Long) -> Unit = { millis -> delay(millis) }
}
