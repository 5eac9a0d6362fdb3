package com.taldarix.nightfront.events

/**
 * Result of one delivery: delivered (possibly with an adopted chat id), unlinked, or failed with a
 * kind.
 */
sealed interface DeliveryOutcome {
    /** Delivery succeeded. */
    data class Delivered(val adoptedChatId: String? = null) : DeliveryOutcome
    data class Unlinked(val message: String) : DeliveryOutcome
    data class Failed(val message: String, val kind: FailureKind) : DeliveryOutcome
}
