package com.taldarix.nightfront.processing

/**
 * Typed outcome of decoding an XISF image layout: a failed or unsupported decode is a value,
 * not a throw.
 */
sealed class XisfResult {
    /** Decode succeeded; [layout] describes the image and where its data lives. */
    data class Ok(val layout: XisfImageLayout) : XisfResult()

    /** The image uses something that isn't supported; [reason] says what. */
    data class Unsupported(val reason: String) : XisfResult()

    /** Decode failed; [reason] is a diagnostic string. */
    data class Failed(val reason: String) : XisfResult()
}
