package com.taldarix.nightfront.processing

/**
 * Result of validating a FITS file. Expected conditions — a file that is not
 * FITS, an image kind we don't handle yet — are values here, not thrown exceptions.
 */
sealed class LoadOutcome {
    /** The file's image layout is known. */
    data class Ok(
        val layout: ImageLayout,
    ) : LoadOutcome()

    /** A real FITS file whose image kind this reader does not support, with a plain-English reason. */
    data class Unsupported(
        val reason: String,
    ) : LoadOutcome()

    /** The file could not be read, or its header or data is malformed, with a plain-English reason. */
    data class Failed(
        val reason: String,
    ) : LoadOutcome()
}
