package com.taldarix.nightfront.processing

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.Deflater
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile

/**
 * Samples a file's compression. It **never** reads an online-only file: reading one, even just
 * the header, would force a full download.
 *
 * Dispatches on the file extension:
 *
 *  * **XISF** — read the header: `"XISF0100"`(8) + 4-byte LE header length + XML header. The
 *    `<Image ... compression="<codec>:<uncompressedBytes>..." ...>` attribute states the real
 *    uncompressed data size. Reading stops after the header, never touching the data blocks.
 *    An XISF file without a compression attribute is measured like any other file.
 *  * **Anything else** — the whole file is compressed at DEFLATE level 6 and the ratio of
 *    compressed to file bytes is reported.
 *
 * A read that cannot safely be attempted (online-only) or fails yields
 * [CompressionProbe.Unavailable].
 */
internal object XisfCompressionSampler {
    /**
     * Sample a single file. If [filter] marks it online-only, returns [CompressionProbe.Unavailable] without any
     * read; otherwise an XISF file streams only the header, while other files are measured.
     */
    fun sampleFile(path: Path, filter: PathFilter): CompressionProbe {

        // This check must come before any stat or read, because touching an online-only file
        // triggers its download.
        if (filter.matches(path)) {

            return CompressionProbe.Unavailable(
                "online-only — reading it (even just the header) would force a full download",
            )

        }

        if (path.extension.equals("xisf", ignoreCase = true)) {

            return when (val status = readHeaderInfo(path)) {

                is CompressionStatus.Stated -> {

                    val fileBytes = try {
                        Files.size(path)
                    } catch (e: IOException) {
                        return CompressionProbe.Unavailable(e.message ?: "could not stat file")
                    }
                    CompressionProbe.AlreadyCompressed(status.codec, status.uncompressedBytes, fileBytes)

                }

                is CompressionStatus.Unreadable -> CompressionProbe.Unavailable(status.reason)

                // With no compression attribute, the whole file is deflated, so this branch does
                // read the image data.
                CompressionStatus.Absent -> measureCompression(path)

            }

        }

        return measureCompression(path)
    }

    /**
     * Recursive folder sampler: samples the first regular file under [path] that [filter] does not mark
     * online-only.
     */
    fun sampleFolder(path: Path, filter: PathFilter = PlatformSelector.forCurrentOs()): CompressionProbe {
        return runCatching {
            // The walk is fully collected inside use so the directory stream closes. "First" means
            // walk order, which is not sorted.
            Files.walk(path).use { stream -> stream.filter { it.isRegularFile() }.toList() }
        }.fold(
            onSuccess = { files ->
                if (files.isEmpty()) {
                    // fold is inline, so this return leaves sampleFolder itself.
                    return CompressionProbe.Unavailable("no files to sample")
                }
                val local = files.firstOrNull { !filter.matches(it) }
                    ?: return CompressionProbe.Unavailable("every file is online-only")
                sampleFile(local, filter)
            },
            onFailure = { e ->
                CompressionProbe.Unavailable(e.message ?: e::class.simpleName ?: "could not list folder")
            },
        )
    }

    /** Measure a file's DEFLATE compressibility by compressing the whole file. */
    private fun measureCompression(path: Path): CompressionProbe {

        val fileBytes = try {
            Files.size(path)
        } catch (e: IOException) {
            return CompressionProbe.Unavailable(e.message ?: "could not stat file")
        }

        // Zero-length files stop here so the ratio never divides by zero.
        if (fileBytes <= 0) {

            return CompressionProbe.Unavailable("empty file")

        }

        val deflater = Deflater(6)
        return try {
            var deflatedBytes = 0L
            val input = ByteArray(BUFFER_SIZE)
            val output = ByteArray(BUFFER_SIZE)
            Files.newInputStream(path).use { stream ->
                while (true) {
                    val read = stream.read(input)
                    if (read < 0) break
                    deflater.setInput(input, 0, read)
                    // Output is drained until the deflater asks for more input; otherwise pending
                    // output would stay buffered and go uncounted.
                    while (!deflater.needsInput()) {
                        deflatedBytes += deflater.deflate(output)
                    }
                }
            }
            // Flush what the deflater still holds so the count covers the whole file.
            deflater.finish()
            while (!deflater.finished()) {
                deflatedBytes += deflater.deflate(output)
            }

            // The ratio is compressed bytes over file bytes, and the empty-file guard keeps the
            // divisor positive. For example, 1,000,000 bytes deflating to 400,000 gives 0.4.
            val ratio = deflatedBytes.toDouble() / fileBytes

            CompressionProbe.Estimated(path, fileBytes, ratio)
        } catch (e: IOException) {
            CompressionProbe.Unavailable(e.message ?: e::class.simpleName ?: "could not read file")
        } finally {
            // The deflater's native memory is released on success and on failure alike.
            deflater.end()
        }
    }

    /** Reads the XISF header into a safe [CompressionStatus]; reads no bytes past the header. */
    private fun readHeaderInfo(path: Path): CompressionStatus {

        val fileBytes = try {
            Files.size(path)
        } catch (e: IOException) {
            return CompressionStatus.Unreadable(e.message ?: "could not stat file")
        }

        return try {
            Files.newInputStream(path).use { stream -> parseXisfStream(stream, fileBytes) }
        } catch (e: IOException) {
            CompressionStatus.Unreadable(e.message ?: "could not read file")
        }
    }

    /**
     * Parse an XISF header from [stream] (positioned at byte 0, [fileBytes] long).
     *
     * Reads the 16-byte prologue and exactly the declared header; never proceeds to image data.
     */
    internal fun parseXisfStream(stream: InputStream, fileBytes: Long): CompressionStatus {

        val prologue = ByteArray(16)
        val prologueRead = readFully(stream, prologue)

        if (prologueRead < 16) {

            return CompressionStatus.Unreadable("truncated after $prologueRead bytes (no full XISF prologue)")

        }

        val magic = String(prologue, 0, 8, Charsets.US_ASCII)

        if (magic != "XISF0100") {

            return CompressionStatus.Unreadable("not an XISF file (bad magic '$magic')")

        }

        // Bytes 8..11 hold the header length as little-endian; the mask reads it as unsigned, so
        // 0xFFFFFFFF becomes 4294967295 rather than -1 and is rejected by the cap below.
        val headerLength = ByteBuffer.wrap(prologue, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt().toLong() and 0xFFFF_FFFFL

        // The cap keeps the length under Int.MAX_VALUE, so the toInt() allocation below cannot
        // overflow.
        if (headerLength > MAX_HEADER_BYTES) {

            return CompressionStatus.Unreadable("XISF header length $headerLength looks implausible")

        }

        // This is checked before allocating, so a corrupt length in a small file cannot cost up to
        // 64 MiB of memory.
        if (16L + headerLength > fileBytes) {

            return CompressionStatus.Unreadable("XISF header length $headerLength exceeds file size ($fileBytes bytes)")

        }
        val header = ByteArray(headerLength.toInt())
        val headerRead = readFully(stream, header)

        if (headerRead < header.size) {

            // The reported offset includes the 16-byte prologue.
            return CompressionStatus.Unreadable("truncated after ${16 + headerRead} bytes")

        }

        return parseCompressionAttribute(String(header, Charsets.UTF_8))
    }

    /**
     * Find the `<Image>` element's `compression` attribute in the XISF XML header text.
     * The attribute value may be quoted with double or single quotes.
     */
    private fun parseCompressionAttribute(header: String): CompressionStatus {

        // Only the first <Image> element is examined.
        val imageTag = IMAGE_TAG.find(header)?.value

            ?: return CompressionStatus.Unreadable("no <Image> element in header")

        val match = COMPRESSION_ATTR.find(imageTag)

            ?: return CompressionStatus.Absent

        // Group 1 is the double-quoted form and group 2 the single-quoted one. An empty value
        // yields an empty codec and is reported as unreadable.
        val value = match.groupValues[1].ifEmpty { match.groupValues[2] }
        // For example, "zlib:1048576" gives codec "zlib" and 1048576 bytes. Any parts after the
        // second are ignored.
        val parts = value.split(":")
        val codec = parts.getOrNull(0)?.takeIf { it.isNotBlank() }

            ?: return CompressionStatus.Unreadable("empty compression codec in '$value'")

        val uncompressed = parts.getOrNull(1)?.toLongOrNull()

            ?: return CompressionStatus.Unreadable("compression attribute has no byte count: '$value'")

        return CompressionStatus.Stated(codec, uncompressed)
    }

    /**
     * A single read may return fewer bytes than asked for, so this loops. It returns less than the
     * buffer size only at end of stream.
     */
    private fun readFully(stream: InputStream, buffer: ByteArray): Int {

        var total = 0

        while (total < buffer.size) {

            val read = stream.read(buffer, total, buffer.size - total)

            if (read < 0) break

            total += read

        }
        return total
    }
    private const val BUFFER_SIZE = 1 shl 16

    /** Sanity cap on the XML header length. */
    private const val MAX_HEADER_BYTES = 64L * 1024 * 1024

    private val IMAGE_TAG = Regex("""<Image\b[^>]*>""")
    private val COMPRESSION_ATTR =
        Regex("""compression\s*=\s*(?:"([^"]*)"|'([^']*)')""")
}
