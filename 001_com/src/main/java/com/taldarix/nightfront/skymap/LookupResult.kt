package com.taldarix.nightfront.skymap

/**
 * The outcome of a blocking HiPS lookup. The non-success cases are deliberately distinct:
 * [Unavailable] means the lookup could not be completed and must not be collapsed into [NotFound],
 * which is a definite "no such record".
 */
sealed interface LookupResult<out T> {
    /**
     * Found is a plain class, so two results holding equal values are not equal; match it with
     * `is`, not `==`.
     */
    class Found<T>(val value: T) : LookupResult<T>

    /** Definitively no such record/survey (the service answered, and said no). */
    data object NotFound : LookupResult<Nothing>

    /**
     * The lookup could not be completed: [offline] is true when the request was gated or the
     * connection failed, false when the server answered with an error. [detail] is a short
     * diagnostic (e.g. `HTTP 500`, `offline`).
     */
    data class Unavailable(val offline: Boolean, val detail: String) : LookupResult<Nothing>
}
