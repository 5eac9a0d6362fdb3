package com.taldarix.nightfront.notify

/** The outcome of delivering a message. */
sealed interface DeliveryOutcome {
    /** The message was delivered; [adoptedChatId] is an adopted chat id, if any. */
    data class Delivered(val adoptedChatId: String? = null) : DeliveryOutcome
    /** No chat is linked. */
    data class Unlinked(val message: String) : DeliveryOutcome
    /** The send failed. */
    data class DeliveryFailure(val message: String, val kind: FailureKind) : DeliveryOutcome
}
