/*
 * Reads only the start of a TIFF or BigTIFF file and its first image file directory (IFD) to fill
 * a small metadata record, without touching pixel data. parseByteOrder works out the byte order
 * and the classic/BigTIFF variant from the first four bytes, and isTiffHeader, isBigTiffHeader and
 * parseTiff all build on it. read opens the file and delegates to parseTiff. parseTiff finds the
 * first IFD, stores the first value of each supported entry in a tag map, then copies known tag
 * numbers into the fields. I/O errors, runtime errors and implausible offsets or counts all yield
 * null.
 */
package com.taldarix.nightfront.skymap

import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import kotlin.math.max

/**
 * Lightweight TIFF reader — just enough to parse headers and basic IFD
 * metadata. No pixel data is decoded.
 */
data class TiffInfo(
    val bigTiff: Boolean,
    val width: Int,
    val height: Int,
    val bitsPerSample: Int,
    val samplesPerPixel: Int,
    val sampleFormat: Int,
    val compression: Int,
    val tiled: Boolean
) {
    companion object {
        /**
         * Returns false both for non-TIFF input and for classic TIFF, so only isTiffHeader can
         * tell those two cases apart.
         */
        fun isBigTiffHeader(bs: ByteArray): Boolean =
            parseByteOrder(bs)?.second ?: false

        fun isTiffHeader(bs: ByteArray): Boolean =
            parseByteOrder(bs) != null

        /**
         * Returns the byte order and whether the magic is 43. For example, 'I','I',0x2A,0x00 gives
         * little-endian with magic 42, so the result is (LITTLE_ENDIAN, false). Input shorter than
         * four bytes, an unknown order mark or any other magic gives null.
         */
        private fun parseByteOrder(bs: ByteArray): Pair<ByteOrder, Boolean>? {
            if (bs.size < 4) return null
            val le = bs[0] == 'I'.code.toByte() && bs[1] == 'I'.code.toByte()
            val be = bs[0] == 'M'.code.toByte() && bs[1] == 'M'.code.toByte()
            if (!le && !be) return null
            val order = if (le) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
            val magic = ByteBuffer.wrap(bs, 2, 2).order(order).short.toInt() and 0xFFFF
            return when (magic) {
                42 -> order to false
                43 -> order to true
                else -> null
            }
        }

        /**
         * Returns up to four leading bytes, or fewer if the file is shorter, and an empty array on
         * IOException. The result can go straight to the header checks, which reject anything
         * under four bytes.
         */
        fun readHeaderBytes(path: Path): ByteArray {
            return try {
                RandomAccessFile(path.toFile(), "r").use { raf ->
                    val buf = ByteArray(4)
                    val n = raf.read(buf)
                    // At end of file read returns -1, and max turns that into an empty copy.
                    if (n < 4) buf.copyOf(max(n, 0)) else buf
                }
            } catch (ex: IOException) {
                ByteArray(0)
            }
        }

        /** Parse basic TIFF metadata from [path], or return null on failure. */
        fun read(path: Path): TiffInfo? {
            return try {
                RandomAccessFile(path.toFile(), "r").use { raf ->
                    parseTiff(raf)
                }
            } catch (ex: IOException) {
                null
            } catch (ex: RuntimeException) {
                null
            }
        }

        private fun parseTiff(raf: RandomAccessFile): TiffInfo? {
            val header = ByteArray(16)
            val n = raf.read(header)
            // Eight bytes are enough for a classic header. BigTIFF needs 16, which is checked
            // below.
            if (n < 8) return null

            val (order, bigTiff) = parseByteOrder(header) ?: return null
            val bb = ByteBuffer.wrap(header).order(order)

            // BigTIFF keeps its first IFD offset as a 64-bit value at byte 8. Classic TIFF keeps
            // it as an unsigned 32-bit value at byte 4.
            val ifdOffset: Long = when {
                bigTiff -> {
                    if (n < 16) return null
                    bb.getLong(8)
                }
                else -> bb.getInt(4).toLong() and 0xFFFF_FFFFL
            }

            val fileLen = raf.length()
            // The IFD must start after the 8-byte header and inside the file.
            if (ifdOffset < 8 || ifdOffset >= fileLen) return null

            raf.seek(ifdOffset)
            val countBuf = ByteArray(if (bigTiff) 8 else 2)
            raf.readFully(countBuf)
            val count: Long = if (bigTiff)
                ByteBuffer.wrap(countBuf).order(order).long
            else
                (ByteBuffer.wrap(countBuf).order(order).short.toInt() and 0xFFFF).toLong()

            // Rejects a zero count, and a negative one from a huge BigTIFF count read as signed.
            // The 4096 cap bounds the entry buffer at 4096 × 20 = 81920 bytes.
            if (count <= 0 || count > 4096) return null

            val entryBufSize = if (bigTiff) 20 else 12
            val entryBuf = ByteArray((count * entryBufSize).toInt())
            raf.readFully(entryBuf)
            val eb = ByteBuffer.wrap(entryBuf).order(order)
            val offsetSize = if (bigTiff) 8 else 4

            // Only BYTE/UNDEFINED, SHORT, LONG and LONG8 produce a value. Types that typeSize
            // still sizes, such as ASCII, FLOAT or DOUBLE, return null, so they never reach the
            // tag map.
            fun readValue(buf: ByteBuffer, off: Int, type: Int): Long? {
                return when (type) {
                    1, 7 -> buf.get(off).toLong() and 0xFF
                    3 -> buf.getShort(off).toLong() and 0xFFFF
                    4 -> buf.getInt(off).toLong() and 0xFFFF_FFFFL
                    16 -> buf.getLong(off)
                    else -> null
                }
            }

            var width = -1
            var height = -1
            // These defaults are kept whenever the matching tag is absent.
            var bitsPerSample = 1
            var samplesPerPixel = 1
            var sampleFormat = 1
            var compression = 1
            var tiled = false

            fun typeSize(type: Int): Int = when (type) {
                1, 2, 6, 7 -> 1    // BYTE, ASCII, SBYTE, UNDEFINED
                3, 8 -> 2          // SHORT, SSHORT
                4, 9, 11 -> 4      // LONG, SLONG, FLOAT
                12, 16, 17, 18 -> 8 // DOUBLE, LONG8, SLONG8, IFD8
                else -> 0           // RATIONAL, SRATIONAL, etc. — unsupported
            }

            val tagMap = HashMap<Int, Long>()

            for (i in 0 until count.toInt()) {
                val base = (i * entryBufSize).toInt()
                val tag = eb.getShort(base).toInt() and 0xFFFF
                val type = eb.getShort(base + 2).toInt() and 0xFFFF
                val vcount: Long = when {
                    bigTiff -> eb.getLong(base + 4)
                    else -> eb.getInt(base + 4).toLong() and 0xFFFF_FFFFL
                }
                val valOff: Int = when {
                    bigTiff -> base + 12
                    else -> base + 8
                }

                val ts = typeSize(type)
                if (ts == 0 || vcount <= 0) continue
                val totalBytes = vcount * ts

                // A value wider than the offset field is stored elsewhere. For example, a classic
                // BitsPerSample entry with 3 SHORTs needs 6 bytes, more than 4, so the field holds
                // a pointer and only the first SHORT at that pointer is read.
                if (totalBytes > offsetSize) {
                    // Value stored at an external location; dereference it.
                    val dataOffset: Long = when {
                        bigTiff -> eb.getLong(valOff)
                        else -> eb.getInt(valOff).toLong() and 0xFFFF_FFFFL
                    }
                    // Skips pointers whose first value would run past the end of the file.
                    if (dataOffset < 0 || dataOffset + ts > fileLen) continue
                    val saved = raf.filePointer
                    val vb = ByteArray(8)
                    raf.seek(dataOffset)
                    raf.readFully(vb, 0, ts)
                    raf.seek(saved)
                    val vbb = ByteBuffer.wrap(vb).order(order)
                    readValue(vbb, 0, type)?.let { tagMap[tag] = it }
                } else {
                    // Value fits inline in the IFD entry; read from entry buffer.
                    readValue(eb, valOff, type)?.let { tagMap[tag] = it }
                }
            }

            // Width (256) and height (257) are required, and a missing or non-positive value gives
            // null.
            width = tagMap[256]?.toInt() ?: return null
            height = tagMap[257]?.toInt() ?: return null
            if (width <= 0 || height <= 0) return null

            tagMap[258]?.let { bitsPerSample = it.toInt() }
            tagMap[277]?.let { samplesPerPixel = it.toInt() }
            tagMap[339]?.let { sampleFormat = it.toInt() }
            tagMap[259]?.let { compression = it.toInt() }
            // The mere presence of tag 322 marks the image as tiled, and its value is ignored.
            tagMap[322]?.let { tiled = true }

            return TiffInfo(
                bigTiff = bigTiff,
                width = width,
                height = height,
                bitsPerSample = bitsPerSample,
                samplesPerPixel = samplesPerPixel,
                sampleFormat = sampleFormat,
                compression = compression,
                tiled = tiled
            )
        }
    }
}
