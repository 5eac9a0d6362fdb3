package com.taldarix.nightfront.events

/** How a request failed. */
enum class FailureKind {
    /**
     * PollResult.Failed pairs one of these with a readable message.
     */
    CONNECT,
    TIMEOUT,
    NETWORK,
    REFUSED,
    RATE_LIMITED,
    SERVER,
    MALFORMED
}
