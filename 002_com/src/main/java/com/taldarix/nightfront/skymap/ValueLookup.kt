package com.taldarix.nightfront.skymap

/** The outcome of a lookup: found, not found, or unavailable. */
sealed interface ValueLookup<out T> {
    /**
     * A plain class, so two Found values are equal only if identical.
     */
    class Found<T>(val value: T) : ValueLookup<T>

    data class Unavailable(private val offline: Boolean, val detail: String) : ValueLookup<Nothing>

    data object NotFound : ValueLookup<Nothing>
}
