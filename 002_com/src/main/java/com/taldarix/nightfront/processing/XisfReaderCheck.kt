/*
 * Runs a self-test of XISF reading by writing a 64x48 UInt16 gray image uncompressed and in four
 * compressed forms, then reading each one back and comparing it with the source. runChecks wraps
 * runRoundTrips and turns any thrown error into a FAILED report with exit status 1, and
 * parseFolderArg takes the folder from a command-line option. runRoundTrips writes each file with
 * writeXisf, which uses compress for the chosen codec and then packs the prelude, the header and
 * the payload. Each compressed case must give back the exact source bytes after decompression and
 * de-shuffling, and a preview equal to the uncompressed file's.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.version
import io.airlift.compress.zstd.ZstdCompressor
import java.io.ByteArrayOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.zip.Deflater

object XisfReaderCheck {
    fun parseFolderArg(args: Array<String>): Path? {
        // Returns null when the option is absent; if it appears more than once, only the first
        // occurrence counts.
        val arg = args.firstOrNull { it.startsWith("--check-xisf-reader=") } ?: return null
        // An empty or blank value also gives null, so "--check-xisf-reader=" alone does not run
        // the check.
        return arg.removePrefix("--check-xisf-reader=").takeIf { it.isNotBlank() }?.let(Paths::get)
    }

    fun runChecks(folder: Path): Int {
        val lines = mutableListOf(
            "NightFront $version XISF-reader packaging check",
            "folder: ${folder.toAbsolutePath()}",
        )
        // Folder creation sits inside runCatching, so a failure there is reported as FAILED like
        // any other error instead of escaping.
        val status = runCatching {
            Files.createDirectories(folder)
            lines += runRoundTrips(folder.resolve("frames"))
            lines += "PASSED"
        }.fold(
            onSuccess = { 0 },
            onFailure = { failure ->
                val trace = StringWriter().also { failure.printStackTrace(PrintWriter(it)) }.toString()
                lines += "FAILED: $failure"
                lines += trace.trimEnd()
                1
            },
        )
        // The report is assembled before printing so that the console output and report.txt hold
        // the same text.
        val report = lines.joinToString(System.lineSeparator()) + System.lineSeparator()
        print(report)
        // A failure to write the report is ignored, so the returned status reflects only the
        // checks.
        runCatching { Files.writeString(folder.resolve("report.txt"), report) }
        return status
    }

    fun runRoundTrips(folder: Path): List<String> {
        Files.createDirectories(folder)
        val passes = mutableListOf<String>()
        val width = 64
        val height = 48
        // 64 by 48 samples at 2 bytes each gives 6144 bytes.
        val samples = ByteArray(width * height * 2)
        // Deterministic, noise-like 16-bit counts, stored little-endian.
        for (i in 0 until width * height) {
            // The product is a Long, and after the shift it stays far below Int range, so dark is
            // always 0 to 96.
            val dark = ((i * 2654435761L) ushr 27).toInt() % 97
            // At most 3071 * 13 + 96 = 40019, so the mask never changes the value for this image.
            val v = (i * 13 + dark) and 0xFFFF
            samples[2 * i] = (v and 0xFF).toByte()
            samples[2 * i + 1] = (v ushr 8).toByte()
        }
        // Byte-shuffle the samples: all low bytes first, then all high bytes.
        val shuffled = ByteArray(samples.size)
        val half = samples.size / 2
        for (i in shuffled.indices) {
            // For example, with 6144 bytes the low byte of sample 0 goes to index 0 and its high
            // byte goes to index 3072.
            shuffled[i] = if (i < half) samples[i * 2] else samples[(i - half) * 2 + 1]
        }
        // Gives sub-blocks of 2000, 2000, 2000 and 144 bytes, which together cover all 6144
        // shuffled bytes.
        val cuts = listOf(2000, 2000, 2000, samples.size - 3 * 2000)

        val uncompressed = writeXisf(folder.resolve("uncompressed.xisf"), samples, null, null)
        // The uncompressed file's preview is the reference that every compressed case must match
        // exactly.
        val referencePreview = renderPreview(uncompressed, "the uncompressed twin")
        passes += "uncompressed 64x48 UInt16: preview decoded"

        val cases = listOf(
            Triple("zstd+sh", null, "zstd+sh, one block"),
            Triple("zstd+sh", cuts, "zstd+sh, ${cuts.size} sub-blocks, the last raw"),
            Triple("lz4+sh", cuts, "lz4+sh, ${cuts.size} sub-blocks, the last raw"),
            Triple("zlib+sh", cuts, "zlib+sh, ${cuts.size} sub-blocks, the last raw"),
        )
        cases.forEachIndexed { index, (method, subs, name) ->
            val file = writeXisf(folder.resolve("case$index.xisf"), shuffled, method, subs)
            // Every case writes the shuffled bytes, so a reader that skips un-shuffling fails the
            // deinterleave comparison below.
            when (val parsed = XisfDecoder.decodeFile(file)) {
                is XisfResult.Unsupported -> error("$name: refused: ${parsed.reason}")
                is XisfResult.Failed -> error("$name: failed: ${parsed.reason}")
                is XisfResult.Ok -> {
                    val layout = parsed.layout
                    val codec = checkNotNull(layout.compression) { "$name: read as uncompressed" }
                    // For the one-block case both sides are null, so the sizes still compare
                    // equal.
                    check(codec.subblocks?.size == subs?.size) {
                        "$name: ${codec.subblocks?.size} sub-blocks read, ${subs?.size} written"
                    }
                    // Only the attachment bytes are handed to the decompressor, sliced at the
                    // offset and length the decoder reported.
                    val attachment = Files.readAllBytes(file)
                        .copyOfRange(
                            layout.attachmentOffset.toInt(),
                            (layout.attachmentOffset + layout.attachmentBytes).toInt(),
                        )
                    val decoded = ByteArray(layout.byteCount)
                    val n = XisfDecompressor.decompress(codec, attachment, attachment.size, decoded)
                    check(n == samples.size) { "$name: decoded $n bytes, expected ${samples.size}" }
                    // Un-shuffling with item size 2 must restore the original little-endian sample
                    // order.
                    check(RawSampleBytes.deinterleave(decoded, 2).contentEquals(samples)) {
                        "$name: the decoded bytes differ from the source"
                    }
                    val preview = renderPreview(file, name)
                    check(preview.contentEquals(referencePreview)) {
                        "$name: the preview differs from the uncompressed twin's"
                    }
                    passes += "$name: bytes exact, preview equal to the twin's"
                }
            }
        }
        return passes
    }

    private fun renderPreview(file: Path, name: String): FloatArray =
        when (val preview = PreviewLoader.loadPreview(file, 64, 48)) {
            is DecodeResult.Failed -> error("$name: preview failed: ${preview.reason}")
            is DecodeResult.Unsupported -> error("$name: preview refused: ${preview.reason}")
            is DecodeResult.Ok -> preview.preview.samples
        }

    private fun writeXisf(
        file: Path,
        samples: ByteArray,
        codec: String?,
        subblocks: List<Int>?,
    ): Path {
        val payload: ByteArray
        val subblocksAttr: String?
        if (codec == null) {
            payload = samples
            subblocksAttr = null
        } else if (subblocks == null) {
            payload = compress(codec, samples)
            subblocksAttr = null
        } else {
            val out = ByteArrayOutputStream()
            val attrs = mutableListOf<String>()
            var offset = 0
            subblocks.forEachIndexed { i, size ->
                val raw = samples.copyOfRange(offset, offset + size)
                // The last block is stored uncompressed.
                val block = if (i == subblocks.lastIndex) raw else compress(codec, raw)
                // Guards against a compressed chunk whose length equals its raw size, since the
                // reader would then take it as uncompressed.
                check(i == subblocks.lastIndex || block.size != size) {
                    "a compressed chunk the same size as its source would read as raw"
                }
                out.write(block)
                // Each sub-block entry is "compressed,uncompressed", and the entries are joined by
                // colons.
                attrs += "${block.size},$size"
                offset += size
            }
            check(offset == samples.size)
            payload = out.toByteArray()
            subblocksAttr = attrs.joinToString(":")
        }
        // A first pass with offset 0 measures the header; the offset is padded to 10 digits, so
        // the real offset does not change the length.
        val headerLength =
            buildHeader(codec, subblocksAttr, payload, samples, 0).toByteArray(Charsets.UTF_8).size
        val header =
            buildHeader(codec, subblocksAttr, payload, samples, 16 + headerLength)
                .toByteArray(Charsets.UTF_8)
        // Confirms that inserting the real offset kept the header length, so the attachment begins
        // right after the header.
        check(header.size == headerLength)
        // A 16-byte prelude holding the signature, the header length as a little-endian Int at
        // byte 8, and four zero bytes.
        val prelude = ByteArray(16)
        "XISF0100".toByteArray(Charsets.US_ASCII).copyInto(prelude)
        ByteBuffer.wrap(prelude, 8, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(headerLength)
        Files.write(file, prelude + header + payload)
        return file
    }

    private fun buildHeader(
        codec: String?,
        subblocksAttr: String?,
        payload: ByteArray,
        samples: ByteArray,
        attachmentOffset: Int,
    ): String {
        // The attribute carries the codec, the uncompressed size and an item size of 2, which
        // matches the 2-byte samples.
        val compressionNote = codec?.let { " compression=\"$it:${samples.size}:2\"" }.orEmpty()
        val subblocksNote = subblocksAttr?.let { " subblocks=\"$it\"" }.orEmpty()
        return """<?xml version="1.0" encoding="UTF-8"?><xisf version="1.0" xmlns="http://www.pixinsight.com/xisf"><Image geometry="64:48:1" sampleFormat="UInt16" colorSpace="Gray"$compressionNote$subblocksNote location="attachment:${attachmentOffset.toString().padStart(10, '0')}:${payload.size}"/></xisf>"""
    }

    private fun compress(codec: String, input: ByteArray): ByteArray = when (codec.removeSuffix("+sh")) {
        "zstd" -> {
            val compressor = ZstdCompressor()
            val buffer = ByteArray(compressor.maxCompressedLength(input.size))
            // The buffer is sized for the worst case and then trimmed to the length compress
            // reports.
            buffer.copyOf(compressor.compress(input, 0, input.size, buffer, 0, buffer.size))
        }
        "zlib" -> {
            val deflater = Deflater()
            try {
                deflater.setInput(input)
                deflater.finish()
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                // Deflate is called repeatedly until the finished input is fully flushed, because
                // 4096 bytes may not hold it all.
                while (!deflater.finished()) {
                    out.write(buffer, 0, deflater.deflate(buffer))
                }
                out.toByteArray()
            } finally {
                // Frees the Deflater's native memory even when compression throws.
                deflater.end()
            }
        }
        "lz4" -> {
            // A single LZ4 literal run: the token, the extended literal length,
            // then the bytes as they are.
            val out = ByteArrayOutputStream()
            if (input.size < 15) {
                // Lengths 0 to 14 fit in the token's high nibble.
                out.write(input.size shl 4)
            } else {
                out.write(0xF0)
                // For 2000 bytes, rest is 1985; seven 0xFF bytes leave 200, so the block is 2000 +
                // 1 + 8 = 2009 bytes and passes the size check.
                var rest = input.size - 15
                while (rest >= 0xFF) {
                    out.write(0xFF)
                    rest -= 0xFF
                }
                // The last length byte is below 255, which ends the length, and it is written even
                // when it is 0, as happens for exactly 15 bytes.
                out.write(rest)
            }
            out.write(input)
            out.toByteArray()
        }
        else -> throw IllegalArgumentException(codec)
    }

    /**
     * Raises an IllegalStateException with the lazily built message, which runChecks records as
     * FAILED.
     */
    private fun check(condition: Boolean, message: () -> String) {
        if (!condition) error(message())
    }
}
