package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage

/** The result of loading an image through [ImageFileLoader.loadImage]. */
sealed interface DegreeFormat {
    /**
     * The decoded [image], reduced from a [sourceWidthPx] x [sourceHeightPx] source by the reader
     * [readerName]; [subsampledRead] when the reader skipped source pixels.
     */
    class LoadSuccess(
        val image: BufferedImage,
        val sourceWidthPx: Int,
        val sourceHeightPx: Int,
        val readerName: String,
        val subsampledRead: Boolean = false,
    ) : DegreeFormat

    /** Why nothing was decoded. */
    data class LoadFailure(val kind: FailureKind, val message: String) : DegreeFormat
}
