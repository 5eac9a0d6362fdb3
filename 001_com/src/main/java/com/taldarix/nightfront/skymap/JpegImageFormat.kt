/*
 * Supplies the ImageFormat for JPEG, using the "jpg" extension and writing each image through
 * JpegWriter at quality 0.9.
 */
package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.nio.file.Path

/** JPEG image format, written at 90% quality. */
object JpegImageFormat : ImageFormat {
    override val extension: String = "jpg"

    override fun write(image: BufferedImage, path: Path) {
        JpegWriter.writeJpeg(image, path, quality = 0.9f)
    }
}
