package com.taldarix.nightfront.processing

/**
 * The outcome of reading a data-unit size: either the size in bytes or the reason it could not be read.
 */
sealed class SizeResult {
    /** The size was read; [bytes] is that size. */
    data class Ok(
        val bytes: Long,
    ) : SizeResult()

    /** The size could not be read; [reason] explains why. */
    data class Unreadable(
        val reason: String,
    ) : SizeResult()
}
