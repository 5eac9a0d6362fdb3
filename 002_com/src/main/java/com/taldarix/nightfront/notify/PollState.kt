package com.taldarix.nightfront.notify

/**
 * The outcome of polling for a chat to link. Callers handle every case, so a failed poll
 * can be shown to the user instead of being lost.
 */
sealed interface PollState {
    /**
     * A chat was linked. [chatId] identifies the chat; [chatLabel] and [senderName] describe it
     * for a human-readable identity line.
     */
    data class LinkedChat(
        val chatId: String,
        val chatLabel: String,
        val senderName: String,
    ) : PollState

    /** Updates are taken by a webhook or another poller; [explanation] describes it. */
    data class WebhookPoll(val explanation: String) : PollState

    /** The poll itself failed. */
    data class PollFailure(val message: String, val kind: FailureKind) : PollState

    /** No chat was linked before the poll window lapsed. */
    data object TimedOut : PollState
}
