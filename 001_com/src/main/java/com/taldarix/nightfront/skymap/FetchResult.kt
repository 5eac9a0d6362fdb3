package com.taldarix.nightfront.skymap

/**
 * The outcome of one HTTP fetch. A definite [NotFound] is remembered on
 * disk so an absent tile is never asked for again; [Unreachable] (no connection or
 * a timeout) is transient and is never remembered — a later attempt retries.
 */
sealed interface FetchResult {
    /**
     * The bytes are unvalidated; callers check the image format or parse the body before caching.
     */
    class Found(val bytes: ByteArray) : FetchResult

    /**
     * Only this outcome is recorded as a permanent absence.
     */
    data object NotFound : FetchResult

    /**
     * The server answered but with an error status — a transient or server fault,
     * never a confirmed absence. Kept distinct from [Unreachable] so a prompt HTTP
     * error is not mistaken for "no network".
     */
    data class Status(val code: Int) : FetchResult

    /** No answer at the network layer. [connected] reports whether a connection was made. */
    data class Unreachable(val detail: String, val connected: Boolean) : FetchResult
}
