package com.taldarix.nightfront.events

/** What came back from a send. */
sealed interface SendResult {
    /**
     * Any status code is kept as given, with its body.
     */
    data class Response(val status: Int, val body: String) : SendResult
    data class Transport(val kind: FailureKind, val detail: String) : SendResult
}
