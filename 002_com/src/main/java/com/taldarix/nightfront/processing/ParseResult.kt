package com.taldarix.nightfront.processing

/**
 * Outcome of [FitsLayoutReader.readLayout] — a three-way split rather
 * than a plain success/failure boolean, because a file like a cube is not
 * malformed — it is *valid* FITS this workflow deliberately declines to
 * decode. Callers must not treat [Unsupported] and [Failed] as equivalent;
 * see [Unsupported]'s doc for why.
 */
internal sealed class ParseResult {
    /** The header parsed cleanly and fits this workflow's supported subset. */
    data class Ok(val layout: FitsImageLayout) : ParseResult()

    /**
     * The file is valid FITS, but its layout falls outside this workflow's
     * supported subset (2-D images, `BITPIX` 16 or -32, `BSCALE` 1, no
     * `BLANK`). [reason] is a human-readable explanation.
     *
     * Distinct from [Failed] because a caller may need to record *why* a
     * file was deliberately declined versus skipped for an unrelated
     * error (e.g. truncated data or an I/O exception reading the header).
     */
    data class Unsupported(val reason: String) : ParseResult()

    /**
     * The file could not be read or parsed at all — an I/O error, a
     * structural FITS violation, or a missing/invalid field the reader
     * needed to even classify the file. Distinct from [Unsupported]: this
     * file isn't "valid FITS outside scope," it simply couldn't be
     * interpreted.
     */
    data class Failed(val reason: String) : ParseResult()
}
