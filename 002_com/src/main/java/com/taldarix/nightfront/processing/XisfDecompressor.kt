/*
 * Turns the compressed data block of an XISF file back into raw bytes, either as one block or as a
 * run of sub-blocks laid end to end. decompress checks sizes and bounds, then passes each
 * compressed span to decodeBlock, which routes on the base codec to the LZ4 decoder, a
 * java.util.zip Inflater or the airlift zstd decoder. Errors in the data from those decoders come
 * back as DecompressionException, while a destination too small for the stated size is an
 * IllegalArgumentException. No state is kept between calls; each call creates its own Inflater or
 * zstd decoder.
 */
package com.taldarix.nightfront.processing

import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * Decodes the compressed data blocks of XISF files: `lz4`, `lz4hc`, `zlib` and `zstd`.
 * Codecs are matched without their `+sh` suffix; byte shuffling is not undone here.
 */
object XisfDecompressor {

    /**
     * The raw-copy shortcut for unsplit blocks applies only to these names; any other codec goes
     * on to decodeBlock, which rejects it.
     */
    private val knownCodecs = setOf("lz4", "lz4hc", "zlib", "zstd")

    /**
     * Decompresses the first [srcLength] bytes of [src] into [dst] and returns the number
     * of bytes produced. Bytes past `srcLength` in [src] are ignored.
     */
    fun decompress(
        compression: XisfCompression,
        src: ByteArray,
        srcLength: Int,
        dst: ByteArray,
    ): Int {
        val subblocks = compression.subblocks
        if (subblocks == null) {
            // For an unsplit block this equality is the only test for raw storage: a zlib block of
            // 4096 stored bytes with uncompressedBytes 4096 is copied as is, while one of 3000
            // stored bytes is decoded.
            if (srcLength == compression.uncompressedBytes &&
                compression.baseCodec in knownCodecs
            ) {
                // A block as large as its uncompressed size is stored raw. Skipped when the
                // codec is unknown, so the request reports itself as unsupported below.
                if (compression.uncompressedBytes > dst.size) {
                    throw IllegalArgumentException(
                        "destination of ${dst.size} bytes cannot hold " +
                            "${compression.uncompressedBytes}",
                    )
                }
                System.arraycopy(src, 0, dst, 0, srcLength)
                return srcLength
            }
            // The decoder's own byte count is returned as is.
            return decodeBlock(compression.baseCodec, src, 0, srcLength, dst, 0, compression.uncompressedBytes)
        }

        // Checked once up front, so every sub-block bound below, which is measured against
        // uncompressedBytes, also stays inside dst.
        if (compression.uncompressedBytes > dst.size) {
            throw IllegalArgumentException(
                "destination of ${dst.size} bytes cannot hold ${compression.uncompressedBytes}",
            )
        }
        // The two cursors move in step: sub-blocks sit one after another with no gaps, so each
        // starts where the previous one ended in both buffers.
        var srcPos = 0
        var dstPos = 0
        subblocks.forEachIndexed { index, sub ->
            if (sub.compressedBytes < 0 || sub.uncompressedBytes < 0) {
                throw DecompressionException(
                    "sub-block ${index + 1} of ${subblocks.size} states a negative size",
                )
            }
            // Compares against the remaining length instead of adding, so a huge compressedBytes
            // can't overflow an Int sum; with srcLength 100, srcPos 60 and compressedBytes 50 this
            // fails, since 50 > 40.
            if (sub.compressedBytes > srcLength - srcPos) {
                throw DecompressionException(
                    "sub-block ${index + 1} of ${subblocks.size} runs past the stored data",
                )
            }
            if (sub.uncompressedBytes > compression.uncompressedBytes - dstPos) {
                throw DecompressionException(
                    "sub-block ${index + 1} of ${subblocks.size} decompresses past the stated " +
                        "${compression.uncompressedBytes} bytes",
                )
            }
            val written = if (sub.isStored) {
                // Stored raw: copied without decoding.
                if (sub.uncompressedBytes > sub.compressedBytes) {
                    throw DecompressionException(
                        "stored sub-block ${index + 1} of ${subblocks.size} states " +
                            "${sub.uncompressedBytes} bytes but holds ${sub.compressedBytes}",
                    )
                }
                // Only the stated uncompressed bytes are copied, yet srcPos still advances by the
                // full compressedBytes below.
                System.arraycopy(src, srcPos, dst, dstPos, sub.uncompressedBytes)
                sub.uncompressedBytes
            } else {
                decodeBlock(compression.baseCodec, src, srcPos, sub.compressedBytes, dst, dstPos, sub.uncompressedBytes)
            }
            // A decoder that produced fewer bytes than stated would leave a gap before the next
            // sub-block, so the count must match exactly.
            if (written != sub.uncompressedBytes) {
                throw DecompressionException(
                    "sub-block ${index + 1} of ${subblocks.size} decompressed to $written " +
                        "bytes but the header states ${sub.uncompressedBytes}",
                )
            }
            srcPos += sub.compressedBytes
            dstPos += written
        }
        return dstPos
    }

    /**
     * Decodes one span of src into dst at dstOffset and returns the number of bytes written; lz4
     * and lz4hc share one decoder because LZ4HC output is ordinary LZ4 block format.
     */
    private fun decodeBlock(
        codec: String,
        src: ByteArray,
        srcOffset: Int,
        srcLength: Int,
        dst: ByteArray,
        dstOffset: Int,
        dstLength: Int,
    ): Int = when (codec) {
        "lz4", "lz4hc" -> try {
            Lz4BlockDecoder.decompressBlock(src, srcOffset, srcLength, dst, dstOffset)
        } catch (e: Lz4FormatException) {
            // Converted so that corrupt data of every codec reaches callers as one IOException
            // type.
            throw DecompressionException(e.message ?: "corrupt LZ4 block")
        }

        "zlib" -> inflateZlib(src, srcOffset, srcLength, dst, dstOffset, dstLength)
        "zstd" -> decodeZstd(src, srcOffset, srcLength, dst, dstOffset, dstLength)
        else -> throw DecompressionException("\"$codec\" is not a codec this reader decodes")
    }

    private fun inflateZlib(
        src: ByteArray,
        srcOffset: Int,
        srcLength: Int,
        dst: ByteArray,
        dstOffset: Int,
        dstLength: Int,
    ): Int {
        if (dstOffset + dstLength > dst.size) {
            throw IllegalArgumentException(
                "destination of ${dst.size} bytes cannot hold $dstLength at $dstOffset",
            )
        }
        // A default Inflater expects the zlib header and checksum trailer, not raw deflate data.
        val inflater = Inflater()
        try {
            inflater.setInput(src, srcOffset, srcLength)
            var produced = 0
            // Loops because a single inflate call may return fewer bytes than asked for while
            // input remains.
            while (produced < dstLength) {
                val count = try {
                    inflater.inflate(dst, dstOffset + produced, dstLength - produced)
                } catch (e: DataFormatException) {
                    throw DecompressionException("corrupt zlib stream: ${e.message}")
                }
                // Zero output without a dictionary request means the stream ended or its input ran
                // out before dstLength bytes, so the short count is returned.
                if (count == 0) {
                    if (inflater.needsDictionary()) {
                        throw DecompressionException("zlib stream needs a preset dictionary")
                    }
                    return produced
                }
                produced += count
            }
            // The stream must be exhausted: anything more means the block decompresses to
            // more than the size its header states.
            if (!inflater.finished()) {
                // If even one more byte inflates from a one-byte buffer, the block is larger than
                // its header states.
                val probe = ByteArray(1)
                val extra = try {
                    inflater.inflate(probe)
                } catch (e: DataFormatException) {
                    throw DecompressionException("corrupt zlib stream: ${e.message}")
                }
                if (extra > 0) {
                    throw DecompressionException(
                        "zlib stream decompresses to more than the stated $dstLength bytes",
                    )
                }
            }
            return produced
        } finally {
            // The wrapped native z_stream is freed deterministically, not left to the GC.
            inflater.end()
        }
    }

    private fun decodeZstd(
        src: ByteArray,
        srcOffset: Int,
        srcLength: Int,
        dst: ByteArray,
        dstOffset: Int,
        dstLength: Int,
    ): Int {
        if (dstOffset + dstLength > dst.size) {
            throw IllegalArgumentException(
                "destination of ${dst.size} bytes cannot hold $dstLength at $dstOffset",
            )
        }
        return try {
            // A new decoder is created per call and writes at most dstLength bytes from dstOffset.
            io.airlift.compress.zstd.ZstdDecompressor().decompress(src, srcOffset, srcLength, dst, dstOffset, dstLength)
        } catch (e: RuntimeException) {
            // Any RuntimeException from the decoder is reported as bad data, whether the frame is
            // malformed or its output exceeds the stated size.
            throw DecompressionException(
                "corrupt zstd frame, or longer than the stated $dstLength bytes: " +
                    "${e.message ?: e.javaClass.simpleName}",
            )
        } catch (e: LinkageError) {
            // Catching LinkageError, such as NoClassDefFoundError, turns a decoder that can't load
            // into a DecompressionException instead of an Error escaping to the caller.
            throw DecompressionException("the zstd decoder cannot run on this Java runtime: $e")
        }
    }
}
