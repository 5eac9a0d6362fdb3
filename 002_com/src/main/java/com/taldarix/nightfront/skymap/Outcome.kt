package com.taldarix.nightfront.skymap

/** The result of a gallery change: the [OutcomeSuccess.value] it produced, or why it was refused. */
sealed interface Outcome<out T> {
    /** It worked; [reloaded] when the index was reread from disk first. */
    data class OutcomeSuccess<out T>(val value: T, val reloaded: Boolean = false) : Outcome<T>

    /** Nothing was changed, for [reason]. */
    data class Failure(val reason: String) : Outcome<Nothing>
}
