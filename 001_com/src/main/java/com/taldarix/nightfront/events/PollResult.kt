package com.taldarix.nightfront.events

/**
 * What one poll for updates found.
 *
 * - [Linked]: a chat was found; `chatId` identifies it, `chatLabel` is its display name.
 * - [TimedOut]: nothing was found.
 * - [WebhookOrOtherPoller]: a webhook or another poller holds the update stream.
 * - [Failed]: anything else.
 */
sealed interface PollResult {
    data class Linked(val chatId: String, val chatLabel: String, val senderName: String) : PollResult
    /**
     * A data object, so every TimedOut is the same single instance.
     */
    data object TimedOut : PollResult
    data class WebhookOrOtherPoller(val explanation: String) : PollResult
    /**
     * kind lets callers branch on the failure without parsing message text.
     */
    data class Failed(val message: String, val kind: FailureKind) : PollResult
}
