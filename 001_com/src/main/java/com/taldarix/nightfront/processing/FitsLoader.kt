/*
 * Turns a FITS file on disk into a LoadOutcome. loadFile reads the file's size, opens a stream,
 * parses the header with HeaderReader.read, and passes the parsed header and that size to
 * buildLayout. buildLayout checks the header cards in a fixed order and stops at the first
 * problem, so each file gets a single reason. Malformed values become Failed, and valid but
 * unhandled image kinds become Unsupported. Only a 2-D image with BITPIX 16 or -32, BSCALE 1, no
 * BLANK card and data that fits inside the file yields Ok.
 */
package com.taldarix.nightfront.processing

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/** Builds an [ImageLayout] from a validated FITS header, or the reason it cannot. */
object FitsLoader {
    /**
     * Reads and validates [path]. Expected problems come back as [LoadOutcome] values; a file
     * that cannot be read at all becomes [LoadOutcome.Failed].
     */
    fun loadFile(path: Path): LoadOutcome {
        val fileSize =
            try {
                // The size is taken before the stream is opened, and buildLayout's truncation
                // check compares against it.
                Files.size(path)
            } catch (e: IOException) {
                return LoadOutcome.Failed("cannot read file: ${e.message}")
            }
        return try {
            // use closes the stream on every path, including early returns and exceptions from
            // buildLayout.
            Files.newInputStream(path).use { stream ->
                buildLayout(HeaderReader.read(stream), fileSize)
            }
        } catch (e: IOException) {
            LoadOutcome.Failed("cannot read file: ${e.message}")
        }
    }

    /**
     * Validates a parsed HDU against [fileSize] (the byte length of the file it came from).
     */
    fun buildLayout(
        hdu: HduResult,
        fileSize: Long,
    ): LoadOutcome {
        // A result that is not HduParsed is turned into Failed, carrying its reason as is.
        hdu as? HduParsed ?: return LoadOutcome.Failed((hdu as HduError).reason)

        val cards = hdu.header.cards
        // When there is no SIMPLE card, this check passes.
        cards["SIMPLE"]?.let {
            if (it.equals("F", ignoreCase = true)) {
                return LoadOutcome.Unsupported("SIMPLE = F: the file does not conform to the FITS standard")
            }
        }

        val naxis =
            cards["NAXIS"]?.trim()?.toIntOrNull()
                ?: return LoadOutcome.Failed("no NAXIS card")
        when (naxis) {
            0 -> return LoadOutcome.Unsupported("the primary HDU holds no image (NAXIS = 0) — image-in-extension is not supported")
            2 -> Unit
            else ->
                return LoadOutcome.Unsupported("NAXIS = $naxis is not supported (2-D images only)")
        }

        val width =
            cards["NAXIS1"]?.trim()?.toIntOrNull()
                ?: return LoadOutcome.Failed("NAXIS1/NAXIS2 are not two positive integers")
        val height =
            cards["NAXIS2"]?.trim()?.toIntOrNull()
                ?: return LoadOutcome.Failed("NAXIS1/NAXIS2 are not two positive integers")
        // Zero or negative axis lengths are rejected with the same message as unparsable ones.
        if (width <= 0 || height <= 0) {
            return LoadOutcome.Failed("NAXIS1/NAXIS2 are not two positive integers")
        }

        val bitpix =
            cards["BITPIX"]?.trim()?.toIntOrNull()
                ?: return LoadOutcome.Failed("no BITPIX card")
        // For example, BITPIX 8 or -64 is returned as Unsupported rather than Failed.
        if (bitpix != 16 && bitpix != -32) {
            return LoadOutcome.Unsupported("BITPIX = $bitpix is not supported (16 and -32 only)")
        }

        // A missing BSCALE means 1.0.
        val bscaleRaw = cards["BSCALE"]?.trim()
        val bscale =
            if (bscaleRaw == null) {
                1.0
            } else {
                bscaleRaw.toDoubleOrNull()
                    ?: return LoadOutcome.Failed("BSCALE = \"$bscaleRaw\" is not a number")
            }
        // Both "1" and "1.0" parse to 1.0 and pass, while "2" is returned as Unsupported.
        if (bscale != 1.0) {
            return LoadOutcome.Unsupported("BSCALE = $bscale is not supported (1 only)")
        }

        // Any BLANK card is rejected, whatever its value.
        cards["BLANK"]?.let {
            return LoadOutcome.Unsupported("BLANK = $it is not supported (blanked pixels are not handled)")
        }

        // A missing BZERO means 0.0.
        val bzeroRaw0 = cards["BZERO"]?.trim()
        val bzero =
            if (bzeroRaw0 == null) {
                0.0
            } else {
                bzeroRaw0.toDoubleOrNull()
                    ?: return LoadOutcome.Failed("BZERO = \"$bzeroRaw0\" is not a number")
            }

        // Locale.ROOT keeps the uppercasing independent of the device's locale.
        val unit = HeaderKeywords.find(cards, HeaderKeywords.unitKeys)?.trim()?.uppercase(Locale.ROOT)

        val layout = ImageLayout(width, height, bitpix, bzero, bscale, hdu.offset, unit)
        // If dataOffset is 2880 and dataSize is 8000, the data ends at 10880, so a 10000-byte file
        // fails here.
        if (layout.dataOffset + layout.dataSize > fileSize) {
            val ends = layout.dataOffset + layout.dataSize
            return LoadOutcome.Failed(
                "image data ends at $ends but the file is only $fileSize bytes (truncated, or not fully copied)",
            )
        }
        return LoadOutcome.Ok(layout)
    }

    /** A big-endian signed 16-bit value at [i]. */
    internal fun readInt16(
        bs: ByteArray,
        i: Int,
    ): Int = (bs[i].toInt() shl 8) or (bs[i + 1].toInt() and 0xFF)

    /** A big-endian 32-bit IEEE float at [i] (FITS -32 data). */
    internal fun readFloat32(
        bs: ByteArray,
        i: Int,
    ): Float {
        // Masking each byte with 0xFF stops sign extension. readInt16 leaves its high byte
        // unmasked so that the sign carries into the result.
        val bits =
            ((bs[i].toInt() and 0xFF) shl 24) or
                ((bs[i + 1].toInt() and 0xFF) shl 16) or
                ((bs[i + 2].toInt() and 0xFF) shl 8) or
                (bs[i + 3].toInt() and 0xFF)
        // This reinterprets the assembled bits as a float without any numeric conversion.
        return java.lang.Float.intBitsToFloat(bits)
    }
}
