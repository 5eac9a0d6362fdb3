package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage

/**
 * A source of a preview image for a grid cell, with its pixel dimensions and an optional credit
 * line.
 */
interface PreviewProvider {
    /** The preview image rendered at [size]. */
    fun renderPreview(size: Int): BufferedImage?

    /** The image's pixel dimensions. */
    val dimensions: Pair<Int, Int>

    /** A credit line, or null when there is none. */
    val note: String? get() = null
}
