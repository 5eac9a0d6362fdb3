package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.nio.file.Path

/**
 * Writes images in one format.
 */
internal interface ImageFormatWriter {

    /** The name of the format this writer produces. */
    val formatName: String

    /** Writes [bitmap] to [destination] in this format. */
    fun write(
        bitmap: BufferedImage,
        destination: Path,
    )
}
