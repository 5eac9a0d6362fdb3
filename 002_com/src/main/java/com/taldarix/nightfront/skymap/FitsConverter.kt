package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.processing.RawSampleBytes
import com.taldarix.nightfront.processing.SampleType
import com.taldarix.nightfront.processing.XisfDecoder
import com.taldarix.nightfront.processing.XisfDecompressor
import com.taldarix.nightfront.processing.XisfImageLayout
import com.taldarix.nightfront.processing.XisfResult

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Converts a decodable XISF capture into a float32 FITS file, streaming pixels one row at a time
 * so a full frame never sits in memory.
 *
 * Output shape:
 *  - `BITPIX = -32` (IEEE 754 float32), `NAXIS = 2`, `NAXIS1`/`NAXIS2`
 *  - rows are written in reverse order (last source row first)
 *  - big-endian; data padded to the 2880-byte FITS block.
 *
 * Handles uncompressed and compressed (optionally byte-shuffled) pixel data at any sample format
 * (UInt8/16/32, Float32), normalized to float. **Mono only**; other captures are declined via
 * [ConvertResult.Unsupported].
 */
object FitsConverter {

    /** Outcome of a conversion. */
    sealed interface ConvertResult {
        /** @property fits Path of the written FITS file. */
        data class Converted(val fits: Path, val widthPx: Int, val heightPx: Int) : ConvertResult

        /** The conversion failed or was cancelled. */
        data class Failed(val reason: String) : ConvertResult

        /** The capture is not convertible (e.g. more than one channel). */
        data class Unsupported(val reason: String) : ConvertResult
    }

    /**
     * Convert [source] (a decodable `.xisf`) into [fits] as float32 FITS. [cancelled] is polled per
     * row so a long streaming write stops promptly. Any I/O failure is reported as
     * [ConvertResult.Failed].
     */
    fun convert(source: Path, fits: Path, cancelled: () -> Boolean): ConvertResult {
        val layout = when (val decoded = XisfDecoder.decodeFile(source)) {
            is XisfResult.Ok -> decoded.layout
            is XisfResult.Unsupported -> return ConvertResult.Unsupported(decoded.reason)
            is XisfResult.Failed -> return ConvertResult.Failed(decoded.reason)
        }
        // This is checked before the output stream opens, so no file is created for non-mono
        // captures.
        if (layout.channels != 1) {
            return ConvertResult.Unsupported("${layout.channels}-channel images are not supported (mono only)")
        }

        return try {
            Files.newOutputStream(fits).use { raw ->
                val out = BufferedOutputStream(raw, 1 shl 20)
                writeHeader(out, layout.width, layout.height)
                // A null reader means a shuffle item size mismatch. The header has already been
                // written, so the file at fits is left holding only a header.
                openPixelReader(source, layout)?.use { pixels ->
                    val convertRow = ByteBuffer.allocate(layout.width * 4).order(ByteOrder.BIG_ENDIAN)
                    // Last source row first.
                    for (y in layout.height - 1 downTo 0) {
                        // Returning from inside use closes the stream without the explicit flush
                        // below, and the partly written file stays at fits.
                        if (cancelled()) return ConvertResult.Failed("cancelled")
                        convertRow.clear()
                        pixels.readRow(y) { v -> convertRow.putFloat(v) }
                        out.write(convertRow.array(), 0, convertRow.position())
                    }
                } ?: return ConvertResult.Unsupported(
                    "byte shuffle item size ${layout.compression?.itemSize} does not match " +
                        "the ${layout.sampleFormat.wireName} sample format",
                )
                // Pad the data unit to a whole 2880-byte FITS block with zero bytes.
                val written = layout.width.toLong() * layout.height * 4L
                // The outer modulo gives zero padding when the data already fills whole blocks.
                // For a 100×100 frame, 40000 % 2880 = 2560, so 320 zero bytes are added.
                out.write(ByteArray(((2880 - written % 2880) % 2880).toInt()))
                out.flush()
            }
            ConvertResult.Converted(fits, layout.width, layout.height)
        } catch (e: IOException) {
            ConvertResult.Failed("conversion failed: ${e.message}")
        }
    }

    /** A random-access, per-row streaming reader over the decoded pixel data. */
    private interface PixelReader : AutoCloseable {
        /** Visit row [row] sample by sample, in x order, as normalized Float. */
        fun readRow(row: Int, block: (Float) -> Unit)
    }

    // --- header --------------------------------------------------------------------------

    private fun writeHeader(out: OutputStream, w: Int, h: Int) {
        val cards = buildString {
            append(card("SIMPLE", "T"))
            append(card("BITPIX", "-32"))
            append(card("NAXIS", "2"))
            append(card("NAXIS1", w.toString()))
            append(card("NAXIS2", h.toString()))
            append("END".padEnd(80))
        }
        // Rounds up to a whole 2880-byte block. Six 80-character cards make 480 characters, so the
        // header is padded with spaces to 2880.
        val padded = cards.padEnd(((cards.length + 2880 - 1) / 2880) * 2880)
        out.write(padded.toByteArray(Charsets.US_ASCII))
    }

    private fun card(keyword: String, value: String): String {
        val key = keyword.padEnd(8)
        // The 8-character key, "= " and a 20-character right-justified value put the value's last
        // character in column 30, as FITS fixed format expects.
        val field = "$key= ${value.padStart(20)}"
        return field.padEnd(80)
    }

    // --- pixel readers -------------------------------------------------------------------

    private fun openPixelReader(source: Path, layout: XisfImageLayout): PixelReader? {
        val bps = layout.sampleFormat.bytesPerSample
        val compression = layout.compression

        if (compression == null) {
            // Uncompressed: stream directly from the file, one row with a single positioned read
            // into a reused buffer. XISF sample data is little-endian on the wire.
            val channel = FileChannel.open(source, StandardOpenOption.READ)
            val rowBuf = ByteBuffer.allocate(layout.width * bps).order(ByteOrder.LITTLE_ENDIAN)
            return object : PixelReader {
                override fun readRow(row: Int, block: (Float) -> Unit) {
                    rowBuf.clear()
                    // The offset is computed in Long, so large frames do not overflow Int.
                    var pos = layout.attachmentOffset + row.toLong() * layout.width * bps
                    // A positioned read may return fewer bytes than remain, so it repeats until
                    // the row is full. A negative count means end of file.
                    while (rowBuf.hasRemaining()) {
                        val read = channel.read(rowBuf, pos)
                        if (read < 0) throw IOException("the pixel data ends early (row $row)")
                        pos += read
                    }
                    // Flip so samples are read from offset 0 up to the bytes just filled.
                    rowBuf.flip()
                    for (x in 0 until layout.width) block(readSample(rowBuf, layout.sampleFormat))
                }

                override fun close() = channel.close()
            }
        }

        // A byte shuffle whose item size matches neither 1 (no shuffle) nor the sample width can't
        // be decompressed correctly — decline instead of reading garbage as pixels.
        val shuffle = if (!compression.isShuffled) 1 else compression.itemSize
        if (shuffle != 1 && shuffle != bps) return null

        // Compressed: read the whole attachment, decompress it, then de-interleave whole samples
        // if it was shuffled.
        val block = ByteArray(layout.attachmentBytes)
        FileChannel.open(source, StandardOpenOption.READ).use { channel ->
            val blockBuf = ByteBuffer.wrap(block)
            var pos = layout.attachmentOffset
            while (blockBuf.hasRemaining()) {
                val read = channel.read(blockBuf, pos)
                if (read < 0) throw IOException("the compressed pixel data ends early")
                pos += read
            }
        }
        val decompressed = ByteArray(layout.byteCount)
        val size = XisfDecompressor.decompress(compression, block, block.size, decompressed)
        // A size other than the header's byteCount would throw off row offsets, so it is treated
        // as an I/O failure.
        if (size != layout.byteCount) {
            throw IOException("decompressed $size bytes but the header states ${layout.byteCount}")
        }
        val native = if (shuffle == 1) decompressed else RawSampleBytes.deinterleave(decompressed, shuffle)
        val pixelBuf = ByteBuffer.wrap(native).order(ByteOrder.LITTLE_ENDIAN)
        return object : PixelReader {
            override fun readRow(row: Int, block: (Float) -> Unit) {
                pixelBuf.position(row * layout.width * bps)
                for (x in 0 until layout.width) block(readSample(pixelBuf, layout.sampleFormat))
            }

            // The channel was closed once the block was read. This reader keeps the whole
            // decompressed frame in memory.
            override fun close() {}
        }
    }

    private fun readSample(buf: ByteBuffer, format: SampleType): Float = when (format) {
        // Masking reads the signed byte as unsigned, so 0xFF gives 255 rather than -1.
        SampleType.UINT8 -> (buf.get().toInt() and 0xFF).toFloat()
        SampleType.UINT16 -> (buf.getShort().toInt() and 0xFFFF).toFloat()
        // Widening to Long before masking keeps values above Int.MAX_VALUE positive; 0xFFFFFFFF
        // gives 4294967295.
        SampleType.UINT32 -> (buf.getInt().toLong() and 0xFFFFFFFFL).toFloat()
        SampleType.FLOAT32 -> buf.getFloat()
    }
}
