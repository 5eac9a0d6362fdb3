package com.taldarix.nightfront.skymap

import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads an image's EXIF Orientation tag (1...8) from a JPEG's APP1 metadata
 * segment, without any image-processing library.
 */
object ExifOrientationReader {
    /**
     * Reads the EXIF Orientation tag (1...8) from the file's APP1 metadata
     * segment. `1` whenever the file isn't a JPEG, has no EXIF or no
     * orientation tag, or the file can't be read.
     */
    fun readOrientation(path: Path): Int =
        try {
            // Only an IOException maps to 1; any other exception from opening the path propagates.
            Files.newInputStream(path).use { input -> readOrientation(input) }
        } catch (e: IOException) {
            1
        }

    /** Stream overload of [readOrientation]; reads from the stream's current
     * position and leaves it open. */
    fun readOrientation(stream: InputStream): Int {
        // Scans only the header segments; any I/O error yields 1.
        return try {
            // A JPEG must start with the SOI marker FF D8.
            if (stream.read() != 0xFF || stream.read() != 0xD8) return 1
            while (true) {
                var byte = stream.read()
                if (byte < 0) return 1 // Ran out of bytes without finding EXIF
                if (byte != 0xFF) continue // Not at a segment boundary — keep scanning
                while (byte == 0xFF) byte = stream.read() // Skip any fill bytes
                if (byte < 0) return 1
                val marker = byte
                // Start of scan or end of image: no EXIF follows.
                if (marker == 0xDA || marker == 0xD9) return 1
                if (marker == 0x01 || marker in 0xD0..0xD7) continue // Standalone markers with no length

                val lengthHigh = stream.read()
                val lengthLow = stream.read()
                if (lengthHigh < 0 || lengthLow < 0) return 1
                // The big-endian length counts its own two bytes. Bytes 0x00 0x10 give 16, which
                // leaves a 14-byte payload.
                val segmentLength = (lengthHigh shl 8) or lengthLow
                if (segmentLength < 2) return 1
                val segmentDataLength = segmentLength - 2

                // 14 bytes is the smallest payload that holds the 6-byte Exif header plus an
                // 8-byte TIFF header. If an EXIF segment has no usable orientation, the scan goes
                // on to later segments.
                if (marker == 0xE1 && segmentDataLength in 14..0xFFFD) {
                    val data = stream.readNBytes(segmentDataLength)
                    if (data.size < segmentDataLength) return 1
                    parseExifOrientation(data)?.let { return it }
                } else {
                    // Skip any other segment's payload
                    if (!skipFully(stream, segmentDataLength.toLong())) return 1
                }
            }
            1
        } catch (e: IOException) {
            1
        }
    }

    /** Skips exactly [length] bytes, looping on [InputStream.skip]'s own contract (it may skip
     * fewer bytes than requested, per call) — returns false only when the stream itself ends
     * first.
     */
    private fun skipFully(stream: InputStream, length: Long): Boolean {
        var remaining = length
        while (remaining > 0) {
            val skipped = stream.skip(remaining)
            if (skipped <= 0) {
                // When skip makes no progress, a single read tells the end of the stream apart
                // from a stream that merely declines to skip.
                if (stream.read() < 0) return false
                remaining -= 1
            } else {
                remaining -= skipped
            }
        }
        return true
    }

    /**
     * Parses an APP1 segment's payload ([data], everything after its 2-byte
     * length field, starting at its "Exif\0\0" header) for the TIFF
     * Orientation tag (0x0112). Returns null instead of throwing on anything
     * malformed or on a value outside 1...8.
     */
    fun parseExifOrientation(data: ByteArray): Int? {
        if (data.size < 14) return null
        val header = byteArrayOf(0x45, 0x78, 0x69, 0x66, 0x00, 0x00) // "Exif\0\0"
        for (i in header.indices) if (data[i] != header[i]) return null

        // o marks the TIFF header start, and IFD offsets count from there, not from the segment
        // start.
        var o = 6
        val littleEndian = when {
            data[o] == 0x49.toByte() && data[o + 1] == 0x49.toByte() -> true // "II"
            data[o] == 0x4D.toByte() && data[o + 1] == 0x4D.toByte() -> false // "MM"
            else -> return null
        }
        fun readUInt16(at: Int): Int? {
            if (at < 0 || at + 2 > data.size) return null
            val b0 = data[at].toInt() and 0xFF
            val b1 = data[at + 1].toInt() and 0xFF
            return if (littleEndian) b0 or (b1 shl 8) else (b0 shl 8) or b1
        }
        fun readUInt32(at: Int): Long? {
            val first = readUInt16(at) ?: return null
            val second = readUInt16(at + 2) ?: return null
            return if (littleEndian) {
            first.toLong() or (second.toLong() shl 16)
            } else {
            (first.toLong() shl 16) or second.toLong()
            }
        }
        // The TIFF magic number 42 is checked in the byte order just detected.
        if (readUInt16(o + 2) != 42) return null
        val ifdOffset = readUInt32(o + 4) ?: return null
        if (ifdOffset > data.size) return null

        o += ifdOffset.toInt()
        val entryCount = readUInt16(o) ?: return null
        for (i in 0 until entryCount) {
            // Each IFD entry is 12 bytes, following the 2-byte entry count: tag, type, a 4-byte
            // count, then a 4-byte value field.
            val entry = o + 2 + i * 12
            // An entry that runs past the data reads as null, so it is skipped like any other tag.
            if (readUInt16(entry) != 0x0112) continue // Orientation
            val dataType = readUInt16(entry + 2) ?: return null
            val valueCount = readUInt32(entry + 4) ?: return null
            // The first Orientation tag decides the result. A wrong type or count returns null
            // rather than searching further.
            if (dataType != 3 || valueCount != 1L) return null // SHORT, one value
            // A single SHORT sits in the first two bytes of the 4-byte value field.
            val value = readUInt16(entry + 8) ?: return null
            return if (value in 1..8) value else null
        }
        return null
    }
}
