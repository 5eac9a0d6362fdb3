package com.taldarix.nightfront.ui.sky

/**
 * The outcome of decoding one component: the decoded bitmap, or the [Failure.reason] the image was dropped.
 */
internal sealed interface NinaDecodeResult {
    /** The image decoded into [data]. */
    class Success(private val data: BitmapTexture) : NinaDecodeResult

    /** The image failed to decode: why. */
    class Failure(val reason: String, val cause: Throwable? = null) : NinaDecodeResult
}
