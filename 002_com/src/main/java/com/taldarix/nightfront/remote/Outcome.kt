package com.taldarix.nightfront.remote

/** The result of building a wire job: the value, or the key that could not be resolved. */
sealed interface Outcome<out T> {
    data class Success<out T>(val value: T) : Outcome<T>
    data class Failure(val key: String) : Outcome<Nothing>
}

/** A required lookup found no value for [key]. */
class MissingKeyException(val key: String) : RuntimeException("no value for $key")

/** Resolves keys to values; null when a key has none. */
interface CacheLookup {
    fun lookup(key: String): String?
}
