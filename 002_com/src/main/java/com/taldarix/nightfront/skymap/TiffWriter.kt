/*
 * Writes one little-endian TIFF image in a single pass. First, write computes the byte size of
 * every strip or tile, lays the blocks out right after the header and places the image file
 * directory after the last block, so every offset is known before any byte is written. It then
 * writes the header and streams the pixels through writeStrips or writeTiles, which call sample
 * for each channel of each pixel and encode it with encodeSample. Last, it appends the directory
 * from buildIfd. The output order (header, pixel blocks, directory, overflow values) must match
 * the offsets computed up front.
 */
package com.taldarix.nightfront.skymap

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A writer of a single uncompressed TIFF image, classic (32-bit offsets) or BigTIFF (64-bit
 * offsets), stored in strips or in tiles.
 */
object TiffWriter {

    /**
     * Writes a TIFF image of [width] by [height] pixels to [path] with 8 or 16 bits per sample
     * (integer) or 32 bits (float), [channels] 3 (RGB) or 1 (gray). [sample] gives the value of
     * channel c at pixel (x, y); integer formats take it in 0..1.
     *
     * A positive [tileSize] (a multiple of 16) stores the image in tiles, otherwise it is stored
     * in strips of [rowsPerStrip] rows.
     */
    fun write(
        path: Path,
        width: Int,
        height: Int,
        bits: Int,
        bigTiff: Boolean,
        channels: Int = 3,
        rowsPerStrip: Int = 16,
        tileSize: Int = 0,
        sample: (Int, Int, Int) -> Double,
    ): Path {
        require(width > 0 && height > 0) { "Image size must be positive" }
        require(bits == 8 || bits == 16 || bits == 32) { "8, 16 or 32 (float) bits" }
        require(channels == 1 || channels == 3) { "Gray or RGB" }
        require(tileSize == 0 || tileSize % 16 == 0) { "A tile edge is a multiple of 16" }
        val bytesPerSample = bits / 8
        val tiled = tileSize > 0
        val byteOrder = ByteOrder.LITTLE_ENDIAN
        // Number of pixel blocks; for example, a 100×40 image takes 4×2 = 8 tiles of edge 32, or 3
        // strips of 16 rows.
        val blockCount = if (tiled) {
            (width + tileSize - 1) / tileSize * ((height + tileSize - 1) / tileSize)
        } else {
            (height + rowsPerStrip - 1) / rowsPerStrip
        }
        fun blockBytes(i: Int): Long =
            if (tiled) {
                tileSize.toLong() * tileSize * channels * bytesPerSample
            } else {
                // The last strip may be shorter: with height 40 and 16 rows per strip, strip 2
                // holds 40 − 32 = 8 rows. Tiles always count the full edge because writeTiles pads
                // them.
                min(rowsPerStrip, height - i * rowsPerStrip).toLong() * width * channels * bytesPerSample
            }
        val byteCounts = LongArray(blockCount) { blockBytes(it) }
        val headerSize = if (bigTiff) 16L else 8L
        val offsets = LongArray(blockCount)
        // Blocks are laid end to end after the header; for 8-bit RGB at width 100, strip sizes
        // 4800, 4800 and 2400 give offsets 8, 4808 and 9608, and the directory lands at 12008.
        var cursor = headerSize
        for (i in 0 until blockCount) {
            offsets[i] = cursor
            cursor += byteCounts[i]
        }
        val ifdOffset = cursor
        // BigTIFF stores strip and tile offsets and byte counts as type 16, the 8-byte LONG8 type,
        // while classic TIFF uses the 4-byte LONG type.
        val offsetTagFieldType = if (bigTiff) 16 else TYPE_LONG

        val tags = mutableListOf<IfdEntry>()
        fun longTag(tag: Int, value: Int) {
            tags += IfdEntry(tag, TYPE_LONG, longArrayOf(value.toLong()))
        }

        longTag(256, width)
        longTag(257, height)
        // One bits-per-sample value per channel, so an RGB image gets three.
        tags += IfdEntry(258, TYPE_SHORT, LongArray(channels) { bits.toLong() }) // Bits.
        tags += IfdEntry(259, TYPE_SHORT, longArrayOf(1)) // No compression.
        tags += IfdEntry(262, TYPE_SHORT, longArrayOf(if (channels == 3) 2 else 1)) // RGB or BlackIsZero.
        tags += IfdEntry(277, TYPE_SHORT, longArrayOf(channels.toLong()))
        tags += IfdEntry(284, TYPE_SHORT, longArrayOf(1)) // Samples interleaved per pixel.
        if (tiled) {
            longTag(322, tileSize)
            longTag(323, tileSize)
            tags += IfdEntry(324, offsetTagFieldType, offsets)
            tags += IfdEntry(325, offsetTagFieldType, byteCounts)
        } else {
            tags += IfdEntry(273, offsetTagFieldType, offsets)
            longTag(278, rowsPerStrip)
            tags += IfdEntry(279, offsetTagFieldType, byteCounts)
        }
        // Tag 339 marks the samples as IEEE floats, matching the putFloat branch of encodeSample.
        if (bits == 32) tags += IfdEntry(339, TYPE_SHORT, LongArray(channels) { 3 }) // SampleFormat = float.
        // TIFF readers expect directory entries in ascending tag order; the strip tags 273 to 279
        // are added after 284, so the list must be sorted here.
        tags.sortBy { it.tag }

        path.toAbsolutePath().parent?.let(Files::createDirectories)
        Files.newOutputStream(path).buffered(1048576).use { out ->
            val header = ByteBuffer.allocate(headerSize.toInt()).order(byteOrder)
            header.put('I'.code.toByte()).put('I'.code.toByte())
            // "II" marks little-endian byte order. BigTIFF then stores 43, the offset size 8, a
            // zero reserved field and an 8-byte directory offset, while classic TIFF stores 42 and
            // a 4-byte offset.
            if (bigTiff) header.putShort(43).putShort(8).putShort(0).putLong(ifdOffset)
            else header.putShort(42).putInt(ifdOffset.toInt())
            out.write(header.array())
            if (tiled) {
                writeTiles(out, width, height, tileSize, channels, bits, byteOrder, sample)
            } else {
                writeStrips(out, width, height, rowsPerStrip, channels, bits, byteOrder, sample)
            }
            // The directory goes last, at ifdOffset, because that is where the header points and
            // it is the first byte after the pixel blocks.
            out.write(buildIfd(tags, bigTiff, ifdOffset, byteOrder))
        }
        return path
    }

    private class IfdEntry(val tag: Int, val type: Int, val values: LongArray)

    private fun encodeSample(buffer: ByteBuffer, bits: Int, value: Double) {
        when (bits) {
            // Integer samples are scaled from 0..1 and clamped, so 0.5 becomes 128 at 8 bits and
            // values outside the range saturate; float samples are written unscaled.
            8 -> buffer.put((value * 255).roundToInt().coerceIn(0, 255).toByte())
            16 -> buffer.putShort((value * 65535).roundToInt().coerceIn(0, 65535).toShort())
            else -> buffer.putFloat(value.toFloat())
        }
    }

    private fun writeStrips(
        out: java.io.OutputStream,
        width: Int,
        height: Int,
        rowsPerStrip: Int,
        channels: Int,
        bits: Int,
        order: ByteOrder,
        sample: (Int, Int, Int) -> Double,
    ) {
        // One row of interleaved samples is encoded at a time. Rows go out in order, so
        // consecutive strips are contiguous, exactly as the offsets in write assume.
        val rowBuffer = ByteBuffer.allocate(width * channels * bits / 8).order(order)
        for (y in 0 until height) {
            rowBuffer.clear()
            for (x in 0 until width) {
                for (c in 0 until channels) {
                    encodeSample(rowBuffer, bits, sample(x, y, c))
                }
            }
            out.write(rowBuffer.array())
        }
    }

    /** The image is divided into tiles of [size]×[size] (padded with zeros at the right and bottom); the tiles are written row by row. */
    private fun writeTiles(
        out: java.io.OutputStream,
        width: Int,
        height: Int,
        size: Int,
        channels: Int,
        bits: Int,
        order: ByteOrder,
        sample: (Int, Int, Int) -> Double,
    ) {
        val tilesX = (width + size - 1) / size
        val tilesY = (height + size - 1) / size
        // Every tile has the byte length that blockBytes in write gives it, including tiles that
        // hang over the right or bottom edge.
        val tileBuffer = ByteBuffer.allocate(size * size * channels * bits / 8).order(order)
        for (ty in 0 until tilesY) {
            for (tx in 0 until tilesX) {
                tileBuffer.clear()
                for (iy in 0 until size) {
                    for (ix in 0 until size) {
                        val x = tx * size + ix
                        val y = ty * size + iy
                        for (c in 0 until channels) {
                            // Pixels outside the image are never passed to sample; they are
                            // encoded as zero padding.
                            val inside = x < width && y < height
                            val value = if (inside) sample(x, y, c) else 0.0
                            encodeSample(tileBuffer, bits, value)
                        }
                    }
                }
                out.write(tileBuffer.array())
            }
        }
    }

    /** Builds the directory placed at [ifdOffset], followed by the values that don't fit into their entries. */
    private fun buildIfd(
        tags: List<IfdEntry>,
        bigTiff: Boolean,
        ifdOffset: Long,
        order: ByteOrder,
    ): ByteArray {
        // A classic entry is 2+2+4+4 bytes and a BigTIFF entry is 2+2+8+8 bytes; the count field
        // and the next-directory field grow in the same way.
        val entrySize = if (bigTiff) 20 else 12
        val countSize = if (bigTiff) 8 else 2
        val nextSize = if (bigTiff) 8 else 4
        val ifdSize = countSize + tags.size * entrySize + nextSize
        // Values too large for their entry are stored right after the directory, in the order
        // their entries appear.
        var externalOffset = ifdOffset + ifdSize
        val directory = ByteBuffer.allocate(ifdSize).order(order)
        val overflow = ByteArrayOutputStream()

        if (bigTiff) directory.putLong(tags.size.toLong()) else directory.putShort(tags.size.toShort())
        for (entry in tags) {
            val valueBytes = when (entry.type) {
                TYPE_SHORT -> 2
                TYPE_LONG -> 4
                else -> 8
            }
            directory.putShort(entry.tag.toShort()).putShort(entry.type.toShort())
            if (bigTiff) directory.putLong(entry.values.size.toLong())
            else directory.putInt(entry.values.size)
            val values = ByteBuffer.allocate(entry.values.size * valueBytes).order(order)
            for (v in entry.values) {
                when (valueBytes) {
                    2 -> values.putShort(v.toShort())
                    4 -> values.putInt(v.toInt())
                    else -> values.putLong(v)
                }
            }
            // Values that fit the entry's value field (4 bytes classic, 8 bytes BigTIFF) are
            // stored inline, left-justified and padded with zeros. For example, three 16-bit
            // BitsPerSample values take 6 bytes, so they go inline in BigTIFF but external in
            // classic TIFF.
            if (values.capacity() <= nextSize) {
                directory.put(values.array())
                repeat(nextSize - values.capacity()) { directory.put(0) }
            } else {
                if (bigTiff) directory.putLong(externalOffset) else directory.putInt(externalOffset.toInt())
                overflow.write(values.array())
                externalOffset += values.capacity()
            }
        }
        // A zero next-directory offset ends the chain, so the file holds this one image.
        if (bigTiff) directory.putLong(0) else directory.putInt(0) // last IFD
        return directory.array() + overflow.toByteArray()
    }

    private const val TYPE_SHORT = 3
    private const val TYPE_LONG = 4
}
