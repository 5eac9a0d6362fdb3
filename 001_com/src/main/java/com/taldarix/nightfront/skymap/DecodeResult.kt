package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage

/** The outcome of decoding one HiPS resource into a pixel buffer. */
internal sealed interface DecodeResult {
    /**
     * A decoded buffer. [sourceWidth]/[sourceHeight] are the size before any
     * subsampling; [readerClass] names the decoder used; [usedSourceSubsampling]
     * records whether the reader subsampled at the decode stage rather than
     * decoding the full pixels.
     */
    class Decoded(
        val image: BufferedImage,
        val sourceWidth: Int,
        val sourceHeight: Int,
        val readerClass: String,
        val usedSourceSubsampling: Boolean,
    ) : DecodeResult

    /** Nothing decoded — no image (e.g. a wrong-format body) or a failed read. */
    class Failed(val source: ImageSource, val message: String) : DecodeResult
}
