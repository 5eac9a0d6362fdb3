package com.taldarix.nightfront.processing

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Reads and classifies the primary HDU layout of a FITS file.
 *
 * Supported subset: a 2-D image primary HDU — `SIMPLE` not `F`,
 * `NAXIS = 2`, positive `NAXIS1`/`NAXIS2`, `BITPIX = 16` or
 * `BITPIX = -32`, `BSCALE = 1` (or absent), no `BLANK` card, and a
 * numeric `BZERO` (or none). A file that is valid FITS but outside that
 * subset (a cube, no image in the primary HDU, `SIMPLE = F`, ...) is
 * reported as [ParseResult.Unsupported] rather than guessed at; a file
 * that cannot be read or parsed at all, or whose data is truncated, is
 * reported as [ParseResult.Failed].
 *
 * Header parsing itself is delegated to [FitsHeaderReader]; [layoutFrom]
 * classifies an already-parsed [HeaderParseResult] without any I/O.
 */
internal object FitsLayoutReader {
    fun readLayout(path: Path): ParseResult {
        // The size is read first for the truncation check in fromOk. I/O errors on either step
        // become Failed instead of propagating.
        val fileSize =
            try {
                Files.size(path)
            } catch (e: IOException) {
                return ParseResult.Failed("cannot read file: ${e.message}")
            }
        return try {
            Files.newInputStream(path).use { input ->
                layoutFrom(FitsHeaderReader.readHeader(input), fileSize)
            }
        } catch (e: IOException) {
            ParseResult.Failed("cannot read file: ${e.message}")
        }
    }

    /**
     * Classifies an already-parsed [HeaderParseResult] — the I/O-free
     * half of [readLayout].
     *
     * [fileSize] is the number of bytes available from offset 0; an image
     * whose data would end past it is reported as [ParseResult.Failed].
     */
    fun layoutFrom(result: HeaderParseResult, fileSize: Long): ParseResult =
        when (result) {
            is HeaderParseResult.Failed -> ParseResult.Failed(result.reason)
            is HeaderParseResult.Ok -> fromOk(result, fileSize)
        }

    private fun fromOk(ok: HeaderParseResult.Ok, fileSize: Long): ParseResult {
        val keywords = ok.header.keywords
        val simple = keywords["SIMPLE"]
        // Only an explicit F is rejected; a header without SIMPLE passes this check.
        if (simple != null && simple.equals("F", ignoreCase = true)) {
            return ParseResult.Unsupported(
                "SIMPLE = F: the file does not conform to the FITS standard",
            )
        }
        val naxisRaw =
            keywords["NAXIS"] ?: return ParseResult.Failed("no NAXIS card")
        // A missing NAXIS and a non-integer NAXIS both give the same Failed reason.
        val naxis =
            naxisRaw.trim().toIntOrNull()
                ?: return ParseResult.Failed("no NAXIS card")
        // NAXIS is classified before the axis sizes and BITPIX. A cube is therefore reported as
        // Unsupported even when its other fields are bad.
        if (naxis == 0) {
            return ParseResult.Unsupported(
                "the primary HDU holds no image (NAXIS = 0) — image-in-extension is not supported",
            )
        }
        if (naxis != 2) {
            return ParseResult.Unsupported(
                "NAXIS = $naxis is not supported (2-D images only)",
            )
        }
        val naxis1 = keywords["NAXIS1"]?.trim()?.toIntOrNull()
        val naxis2 = keywords["NAXIS2"]?.trim()?.toIntOrNull()
        // A zero or negative size is Failed, not Unsupported.
        if (naxis1 == null || naxis2 == null || naxis1 <= 0 || naxis2 <= 0) {
            return ParseResult.Failed("NAXIS1/NAXIS2 are not two positive integers")
        }
        val bitpixRaw =
            keywords["BITPIX"] ?: return ParseResult.Failed("no BITPIX card")
        val bitpix =
            bitpixRaw.trim().toIntOrNull()
                ?: return ParseResult.Failed("no BITPIX card")
        if (bitpix != 16 && bitpix != -32) {
            return ParseResult.Unsupported(
                "BITPIX = $bitpix is not supported " +
                    "(16 and -32 only)",
            )
        }
        val bscaleRaw = keywords["BSCALE"]?.trim()
        val bscale =
            if (bscaleRaw == null) {
                1.0
            } else {
                bscaleRaw.toDoubleOrNull()
                    ?: return ParseResult.Failed("BSCALE = \"$bscaleRaw\" is not a number")
            }
        // The check compares numbers, so "1", "1.0" and "1E0" are all accepted.
        if (bscale != 1.0) {
            return ParseResult.Unsupported(
                "BSCALE = $bscale is not supported " +
                    "(1 only)",
            )
        }
        // Any BLANK card is rejected outright: blanked pixels are not handled.
        if (keywords["BLANK"] != null) {
            return ParseResult.Unsupported(
                "BLANK = ${keywords["BLANK"]} is not supported (blanked pixels are not handled)",
            )
        }
        val bzeroRaw = keywords["BZERO"]?.trim()
        val bzero =
            if (bzeroRaw == null) {
                0.0
            } else {
                bzeroRaw.toDoubleOrNull()
                    ?: return ParseResult.Failed("BZERO = \"$bzeroRaw\" is not a number")
            }

        // This is null when no alias gives a value. It is upper-cased so "rggb" and "RGGB" compare
        // equal.
        val cfaPattern =
            HeaderAliases.firstNonBlank(keywords, HeaderAliases.bayerPatternKeys)
                ?.trim()
                ?.uppercase(Locale.ROOT)

        val layout =
            FitsImageLayout(
                width = naxis1,
                height = naxis2,
                bitpix = bitpix,
                bzero = bzero,
                bscale = bscale,
                dataOffsetBytes = ok.dataOffsetBytes,
                cfaPattern = cfaPattern,
            )
        // Long arithmetic. For example, offset 2880 plus 48,000,000 data bytes needs a file of at
        // least 48,002,880 bytes. Trailing bytes after the data are allowed.
        if (layout.dataOffsetBytes + layout.dataByteSize > fileSize) {
            return ParseResult.Failed(
                "image data ends at ${layout.dataOffsetBytes + layout.dataByteSize} " +
                    "but the file is only $fileSize bytes (truncated, or not fully copied)",
            )
        }
        return ParseResult.Ok(layout)
    }

    /** Reads a big-endian signed 16-bit integer at [index] (FITS data's byte order). */
    fun readInt16(bytes: ByteArray, index: Int): Int =
        ((bytes[index].toInt() shl 8) or (bytes[index + 1].toInt() and 0xFF))

    /** Reads a big-endian IEEE-754 32-bit float at [index] (FITS data's byte order). */
    fun readFloat32(bytes: ByteArray, index: Int): Float {
        // Every byte is masked to 0..255 before shifting, so a negative byte cannot sign-extend
        // over the higher bytes. Bytes 3F 80 00 00 give 1.0f. readInt16 leaves its high byte
        // unmasked so that its sign carries: FF FE gives -2.
        val bits =
            ((bytes[index].toInt() and 0xFF) shl 24) or
                ((bytes[index + 1].toInt() and 0xFF) shl 16) or
                ((bytes[index + 2].toInt() and 0xFF) shl 8) or
                (bytes[index + 3].toInt() and 0xFF)
        return java.lang.Float.intBitsToFloat(bits)
    }

}
