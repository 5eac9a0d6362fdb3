/*
 * Decodes non-interlaced 8- or 16-bit PNG files into rows of 8-bit RGB triples, and reads only as
 * far down the file as a requested rectangle needs. readHeader checks the signature and header
 * chunk and returns an ImageHeader, which readRegion then takes as given while it streams the
 * file. Inside readRegion, bytes pass from the file through CountingInputStream, a buffer,
 * IdatInputStream (which joins the image-data chunk payloads) and an Inflater. Each row is then
 * unfiltered against the row before it and cropped by convertRow before it goes to the caller.
 */
package com.taldarix.nightfront.skymap

import java.awt.Rectangle
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import kotlin.math.abs

internal object PngDecoder {
    private val PNG_SIGNATURE = byteArrayOf(
        0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a,
    )

    /**
     * Holds the header fields that decoding depends on; channels follows the PNG color types, and
     * rowBytes leaves out the filter byte that starts each row. Example: 16-bit color type 6 gives
     * 4 channels, bytesPerPixel 4 * 16 / 8 = 8, and a 1000-px row of 8000 bytes.
     */
    internal class ImageHeader(
        val width: Int,
        val height: Int,
        val bitDepth: Int,
        private val colorType: Int,
    ) {
        val channels: Int = when (colorType) {
            0 -> 1
            2 -> 3
            4 -> 2
            6 -> 4
            else -> throw IllegalArgumentException("color type $colorType")
        }
        val bytesPerPixel = channels * bitDepth / 8
        // Computed as a Long so that width times bytesPerPixel cannot overflow Int here;
        // readRegion checks the range before it narrows the value.
        val rowBytes = width.toLong() * bytesPerPixel
    }

    /**
     * Outcome of readRegion. bytesRead counts bytes pulled from the file, and buffering lets that
     * run ahead of what the decoder has consumed, so it is an upper bound rather than an exact
     * position.
     */
    sealed interface ReadResult {
        val bytesRead: Long

        class Completed(override val bytesRead: Long) : ReadResult
        class Cancelled(override val bytesRead: Long) : ReadResult
    }

    /**
     * Returns null rather than throwing in several cases: the file is not a PNG, or its first
     * chunk is not a 13-byte header of the expected type. It also returns null when the format is
     * outside what readRegion decodes (zero size, a bit depth other than 8 or 16, interlacing, a
     * nonzero compression or filter method, an unknown color type), or when any read fails,
     * including on a file shorter than the header.
     */
    fun readHeader(path: Path): ImageHeader? = try {
        DataInputStream(BufferedInputStream(Files.newInputStream(path), 64)).use { input ->
            val signature = ByteArray(8)
            input.readFully(signature)
            if (!signature.contentEquals(PNG_SIGNATURE) ||
                input.readInt() != 13 ||
                input.readInt() != 0x49484452.toInt()
            ) return null

            val width = input.readInt()
            val height = input.readInt()
            val bitDepth = input.readUnsignedByte()
            val colorType = input.readUnsignedByte()
            val compression = input.readUnsignedByte()
            val filter = input.readUnsignedByte()
            val interlace = input.readUnsignedByte()
            val supported = width > 0 && height > 0 &&
                (bitDepth == 8 || bitDepth == 16) &&
                compression == 0 &&
                filter == 0 &&
                interlace == 0 &&
                colorType in setOf(0, 2, 4, 6)
            if (supported) ImageHeader(width, height, bitDepth, colorType) else null
        }
    } catch (_: IOException) {
        null
    }

    /**
     * Decodes rows 0 through the rectangle's last row and passes each row inside it to onRow as
     * cropped RGB, with the index counted from rectangle.y. Rows above the rectangle must still be
     * inflated and unfiltered, since each filter refers to the row above; rows below it are never
     * read. shouldCancel is polled at the rectangle's first row and then after checkRows delivered
     * rows or checkIntervalNanos, whichever comes first. The same rgb array is reused for every
     * call, so onRow must copy any values it keeps.
     */
    fun readRegion(
        path: Path,
        header: ImageHeader,
        rectangle: Rectangle,
        rowsPerCheck: Int,
        shouldCancel: () -> Boolean,
        checkIntervalNanos: Long = 100_000_000L,
        nanoClock: () -> Long = System::nanoTime,
        onRow: (row: Int, rgb: IntArray) -> Unit,
    ): ReadResult {
        require(
            rectangle.x >= 0 && rectangle.y >= 0 &&
                rectangle.x + rectangle.width <= header.width &&
                rectangle.y + rectangle.height <= header.height,
        ) { "Region $rectangle is outside the ${header.width}×${header.height} image" }
        // Guards the toInt below, since a rowBytes beyond Int range could not size the row
        // buffers.
        if (header.rowBytes > Int.MAX_VALUE - 1L) {
            throw IOException("a ${header.width}-px PNG row is too long to read")
        }

        val rowBytes = header.rowBytes.toInt()
        // Closing the counting stream closes the file; the streams wrapped around it hold nothing
        // else except the Inflater, which is ended separately.
        CountingInputStream(Files.newInputStream(path)).use { counting ->
            DataInputStream(BufferedInputStream(counting, 64 * 1024)).let { input ->
                input.skipNBytes(8)

                val inflater = Inflater()
                try {
                    DataInputStream(
                        InflaterInputStream(
                            IdatInputStream(input),
                            inflater,
                            64 * 1024,
                        ),
                    ).let { image ->
                        var previous = ByteArray(rowBytes)
                        // previous starts zero-filled, which is what the filters assume for the
                        // row above row 0. The two buffers swap at the end of each row, so no row
                        // allocates.
                        var current = ByteArray(rowBytes)
                        val rgb = IntArray(rectangle.width * 3)
                        // Values below 1 are raised to 1, so a zero or negative rowsPerCheck means
                        // a poll before every row of the rectangle.
                        val checkRows = rowsPerCheck.coerceAtLeast(1)
                        var rowsSinceCheck = 0
                        var lastCheck = nanoClock()

                        for (row in 0 until rectangle.y + rectangle.height) {
                            val inside = row >= rectangle.y
                            if (inside &&
                                (
                                    row == rectangle.y ||
                                        rowsSinceCheck >= checkRows ||
                                        nanoClock() - lastCheck >= checkIntervalNanos
                                    )
                            ) {
                                if (shouldCancel()) {
                                    // Returning from inside use still closes the file, and the
                                    // finally block still ends the Inflater.
                                    return ReadResult.Cancelled(counting.bytesRead)
                                }
                                rowsSinceCheck = 0
                                lastCheck = nanoClock()
                            }

                            // Each decompressed row starts with one filter-type byte followed by
                            // rowBytes of filtered data; -1 here means the compressed stream ended
                            // early.
                            val filter = image.read()
                            if (filter < 0) {
                                throw EOFException(
                                    "the image data ends at row $row of ${header.height}",
                                )
                            }
                            image.readFully(current)
                            // Must run even for rows above the rectangle, because the next row's
                            // filter reads this one through previous.
                            unfilterRow(filter, current, previous, header.bytesPerPixel, row)
                            if (inside) {
                                convertRow(header, current, rectangle.x, rectangle.width, rgb)
                                onRow(row - rectangle.y, rgb)
                                rowsSinceCheck++
                            }

                            val old = previous
                            previous = current
                            current = old
                        }
                    }
                } finally {
                    // Frees the Inflater's native memory on every exit path, including
                    // cancellation and exceptions.
                    inflater.end()
                }
                return ReadResult.Completed(counting.bytesRead)
            }
        }
    }

    /**
     * Reverses the PNG filter in place by adding a predictor to each byte, modulo 256 through the
     * toByte wrap. Left neighbours are taken bytesPerPixel back, so each is the same sample of the
     * previous pixel; a missing left neighbour counts as zero.
     */
    private fun unfilterRow(
        filter: Int,
        row: ByteArray,
        previous: ByteArray,
        bytesPerPixel: Int,
        rowIndex: Int,
    ) {
        when (filter) {
            0 -> Unit
            1 -> {
                for (index in bytesPerPixel until row.size) {
                    row[index] = (row[index] + row[index - bytesPerPixel]).toByte()
                }
            }
            2 -> for (index in row.indices) row[index] = (row[index] + previous[index]).toByte()
            // Average of left and up, rounded down: left 200 and up 101 give 301 ushr 1 = 150.
            3 -> for (index in row.indices) {
                val left = if (index >= bytesPerPixel) row[index - bytesPerPixel].unsigned() else 0
                row[index] = (row[index] + ((left + previous[index].unsigned()) ushr 1)).toByte()
            }
            // Paeth predictor, where ties go to left, then up. Example: left 10, up 20 and upLeft
            // 15 give estimate 15 and distances 5, 5 and 0, so upLeft is chosen.
            4 -> for (index in row.indices) {
                val left = if (index >= bytesPerPixel) row[index - bytesPerPixel].unsigned() else 0
                val up = previous[index].unsigned()
                val upLeft = if (index >= bytesPerPixel) previous[index - bytesPerPixel].unsigned() else 0
                val estimate = left + up - upLeft
                val leftDistance = abs(estimate - left)
                val upDistance = abs(estimate - up)
                val upLeftDistance = abs(estimate - upLeft)
                val predictor = when {
                    leftDistance <= upDistance && leftDistance <= upLeftDistance -> left
                    upDistance <= upLeftDistance -> up
                    else -> upLeft
                }
                row[index] = (row[index] + predictor).toByte()
            }
            else -> throw IOException("row $rowIndex has an unknown PNG filter type $filter")
        }
    }

    /**
     * Writes length pixels, starting at column offset, into rgb as three 0–255 ints per pixel.
     * Samples past the first three, such as alpha, are dropped, and one- or two-channel images
     * repeat their first sample as gray.
     */
    private fun convertRow(
        header: ImageHeader,
        row: ByteArray,
        offset: Int,
        length: Int,
        rgb: IntArray,
    ) {
        val channels = header.channels
        if (header.bitDepth == 8) {
            for (pixel in 0 until length) {
                val source = (offset + pixel) * channels
                val target = pixel * 3
                if (channels >= 3) {
                    rgb[target] = row[source].unsigned()
                    rgb[target + 1] = row[source + 1].unsigned()
                    rgb[target + 2] = row[source + 2].unsigned()
                } else {
                    val gray = row[source].unsigned()
                    rgb[target] = gray
                    rgb[target + 1] = gray
                    rgb[target + 2] = gray
                }
            }
        } else {
            for (pixel in 0 until length) {
                // 16-bit samples are two big-endian bytes each, so the source index steps by
                // channels * 2 and channels sit 2 bytes apart.
                val source = (offset + pixel) * channels * 2
                val target = pixel * 3
                if (channels >= 3) {
                    rgb[target] = ColorScale.scale16To8(readSample16(row, source))
                    rgb[target + 1] = ColorScale.scale16To8(readSample16(row, source + 2))
                    rgb[target + 2] = ColorScale.scale16To8(readSample16(row, source + 4))
                } else {
                    val gray = ColorScale.scale16To8(readSample16(row, source))
                    rgb[target] = gray
                    rgb[target + 1] = gray
                    rgb[target + 2] = gray
                }
            }
        }
    }

    private fun Byte.unsigned(): Int = toInt() and 0xff

    private fun readSample16(row: ByteArray, index: Int): Int =
        row[index].unsigned() shl 8 or row[index + 1].unsigned()

    /**
     * Presents the payloads of consecutive image-data chunks as one byte stream. It skips other
     * chunks before them and reports end of stream at the first non-data chunk after them; chunk
     * CRCs are skipped, not checked.
     */
    private class IdatInputStream(
        private val source: DataInputStream,
    ) : InputStream() {
        private var remaining = 0L
        private var inIdat = false
        private var finished = false

        // Moves the source to the next non-empty data chunk, and returns false once a different
        // chunk follows the data and on every call after that.
        private fun nextDataChunk(): Boolean {
            if (finished) return false
            while (true) {
                if (inIdat) source.skipNBytes(4) // Skip the completed chunk's CRC.
                // The length is an unsigned 32-bit value, so it is masked into a Long and cannot
                // go negative.
                val length = source.readInt().toLong() and 0xffff_ffffL
                when (source.readInt()) {
                    0x49444154 -> {
                        inIdat = true
                        remaining = length
                        // A zero-length data chunk loops on, and the next pass skips its CRC
                        // because inIdat is set.
                        if (length > 0) return true
                    }
                    else -> {
                        if (inIdat) {
                            finished = true
                            return false
                        }
                        // Skips the chunk's data and its 4-byte CRC.
                        source.skipNBytes(length + 4)
                    }
                }
            }
        }

        override fun read(): Int {
            if (remaining == 0L && !nextDataChunk()) return -1
            remaining--
            val value = source.read()
            if (value < 0) throw EOFException("the PNG ends inside its image data")
            return value
        }

        override fun read(target: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            if (remaining == 0L && !nextDataChunk()) return -1
            // Reads at most what is left of the current chunk, so a call may return fewer bytes
            // than asked; readFully and InflaterInputStream call again for the rest.
            val amount = minOf(length.toLong(), remaining).toInt()
            val read = source.read(target, offset, amount)
            if (read < 0) throw EOFException("the PNG ends inside its image data")
            remaining -= read
            return read
        }
    }

    /**
     * Counts the bytes that come through from the file, skipped ones included, for the bytesRead
     * that readRegion reports.
     */
    private class CountingInputStream(
        input: InputStream,
    ) : FilterInputStream(input) {
        var bytesRead: Long = 0
            private set

        override fun read(): Int = super.read().also { if (it >= 0) bytesRead++ }

        override fun read(target: ByteArray, offset: Int, length: Int): Int =
            super.read(target, offset, length).also { if (it > 0) bytesRead += it }

        override fun skip(count: Long): Long = super.skip(count).also { bytesRead += it }
    }
}
