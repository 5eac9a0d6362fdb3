package com.taldarix.nightfront.processing

/**
 * The outcome of one preview decode: a preview, a file that can't be previewed, or a failure with its reason.
 */
sealed class DecodeResult {
    data class Ok(val preview: SensorStats) : DecodeResult()
    data class Unsupported(val reason: String) : DecodeResult()
    /**
     * A decode that produced no preview, kept apart from a file that can't be previewed.
     */
    data class Failed(val reason: String) : DecodeResult()
}
