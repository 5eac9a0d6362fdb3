package com.taldarix.nightfront.events

/**
 * The result of one act: either [Ok] with what it produced, or [Failed] with a message and a
 * [FailureKind].
 */
sealed interface Outcome<out T> {
    /**
     * It worked. [value] carries whatever the act produced.
     */
    data class Ok<out T>(val value: T) : Outcome<T>

    /**
     * It did not work.
     *
     * @property kind why it did not work, for routing.
     * @property message why it did not work, in words.
     */
    data class Failed(val message: String, val kind: FailureKind) : Outcome<Nothing>
}
