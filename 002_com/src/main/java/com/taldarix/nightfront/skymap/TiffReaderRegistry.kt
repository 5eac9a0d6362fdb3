package com.taldarix.nightfront.skymap

import javax.imageio.ImageIO
import javax.imageio.ImageReader

/**
 * Locates the ImageIO TIFF readers NightFront depends on: the JDK's and TwelveMonkeys'.
 */
object TiffReaderRegistry {

    /** Format names the TIFF readers are looked up under. */
    private val FORMAT_NAMES = listOf("tiff", "bigtiff")

    /** The JDK's TIFF reader, or null when it is not registered. */
    fun jdkTiffReader(): ImageReader? = findReader("com.sun.imageio.plugins.tiff")

    /** TwelveMonkeys' TIFF reader (BigTIFF/PackBits), or null when that bundle is absent. */
    fun twelveMonkeysTiffReader(): ImageReader? =
        findReader("com.twelvemonkeys.imageio.plugins.tiff")

    /** The class names of all readers registered under the TIFF format names, without duplicates. */
    fun registeredReaderClassNames(): List<String> {
        val names = mutableListOf<String>()
        for (formatName in FORMAT_NAMES) {
            // Each lookup returns fresh reader instances, so each one is disposed once its class
            // name has been read.
            val readers = ImageIO.getImageReadersByFormatName(formatName)
            while (readers.hasNext()) {
                val reader = readers.next()
                names.add(reader.javaClass.name)
                reader.dispose()
            }
        }
        // A reader registered under both "tiff" and "bigtiff" is listed once per name; distinct
        // keeps the first, in lookup order.
        return names.distinct()
    }

    /** The first registered reader whose class starts with [prefix], else null; the others are disposed. */
    private fun findReader(prefix: String): ImageReader? {
        // "tiff" is searched before "bigtiff", and the first match wins.
        for (formatName in FORMAT_NAMES) {
            val readers = ImageIO.getImageReadersByFormatName(formatName)
            while (readers.hasNext()) {
                val reader = readers.next()
                // The match is returned undisposed; the caller owns it and must dispose it.
                if (reader.javaClass.name.startsWith(prefix)) {
                    return reader
                }
                reader.dispose()
            }
        }
        return null
    }
}
