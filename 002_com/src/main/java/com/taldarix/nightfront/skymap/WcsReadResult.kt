package com.taldarix.nightfront.skymap

/**
 * The outcome of reading a WCS: the [TanWcs] that was read, or why none could be read.
 */
sealed interface WcsReadResult {

    /**
     * A usable TAN WCS. [sipPresent] is true when the header carries SIP distortion coefficients.
     */
    data class ReadSuccess(
        val wcs: TanWcs,
        val sipPresent: Boolean,
    ) : WcsReadResult

    /** The WCS could not be read; [reason] is the failure kind, [detail] human text. */
    data class ReadFailure(
        val reason: WcsFailure,
        val detail: String,
    ) : WcsReadResult
}
