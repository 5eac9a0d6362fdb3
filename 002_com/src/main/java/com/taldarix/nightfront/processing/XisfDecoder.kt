/*
 * Reads only the prologue and header XML of an XISF file and turns the first `<Image>` element
 * into an `XisfImageLayout` describing where and how its pixel data is stored, without touching
 * the pixel bytes themselves. `decodeFile` gets the file size and opens a stream. `decodeStream`
 * checks the 16-byte prologue and reads the header. `parseHeader` pulls out the attributes of the
 * first `<Image>` element and its Bayer pattern with a StAX reader. `buildImage` cross-checks
 * geometry, sample format, compression, sub-blocks and attachment extents against each other and
 * against the file length. The object holds no mutable state, and every problem comes back as a
 * `Failed` or `Unsupported` result rather than an exception, except where the stream itself throws
 * outside `decodeFile`.
 */
package com.taldarix.nightfront.processing

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamException

/**
 * Reads the header of an XISF grayscale image, uncompressed or compressed, and validates its
 * pixel data layout.
 *
 * Structure:
 * - a 16-byte prologue: 8-byte signature `XISF0100` and a uint32 LE header length at bytes
 *   8–11, followed by the header XML of that length;
 * - the header XML's first `<Image>` element carries `geometry` (`width:height:channels`),
 *   `sampleFormat`, `colorSpace`, `byteOrder`, the data-block `location`
 *   (`attachment:position:size`), and optionally `compression`
 *   (`codec:uncompressed-size[:item-size]`) and its companion `subblocks` attribute;
 * - inside the `<Image>` element, a Bayer pattern may be given by a `FITSKeyword` card or a
 *   `ColorFilterArray` element.
 */
object XisfDecoder {
    /** The codecs this decoder accepts; each may also carry a `+sh` (shuffled) suffix. */
    private val supportedCodecs =
        setOf("lz4", "lz4hc", "zlib", "zstd")

    /** Decodes the XISF file at [path]. Returns a failure result when the file cannot be read. */
    fun decodeFile(path: Path): XisfResult {
        // The size is fetched before opening the stream so `decodeStream` can check the header
        // length and attachment extents against the real file length without reading past the
        // header.
        val size =
            try {
                Files.size(path)
            } catch (e: IOException) {
                return XisfResult.Failed("cannot read file: ${e.message}")
            }
        return try {
            // `use` closes the stream on every path, including the early returns inside
            // `decodeStream`.
            Files.newInputStream(path).use { decodeStream(it, size) }
        } catch (e: IOException) {
            XisfResult.Failed("cannot read file: ${e.message}")
        }
    }

    /**
     * Decodes an XISF stream of known total [length] bytes. Reads only the prologue and the
     * header XML.
     */
    fun decodeStream(
        stream: InputStream,
        length: Long,
    ): XisfResult {
        val prologue = ByteArray(16)
        // A plain `read` may return fewer bytes than asked, so `readFully` loops, and a short
        // count here means the stream hit EOF inside the prologue.
        val prologueRead = stream.readFully(prologue)
        if (prologueRead < prologue.size) {
            return XisfResult.Failed("truncated after $prologueRead bytes (no full XISF prologue)")
        }
        val magic = String(prologue, 0, 8, Charsets.US_ASCII)
        if (magic != "XISF0100") {
            return XisfResult.Failed("not an XISF file (bad magic '$magic')")
        }
        // The mask turns the signed int into an unsigned 32-bit value: bytes FF FF FF FF read as
        // -1 become 4294967295, which the size cap below then rejects.
        val headerLength =
            ByteBuffer.wrap(prologue, 8, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
        // The 64 MiB cap bounds the header allocation and guarantees the `toInt()` on the next
        // allocation cannot overflow.
        if (headerLength > (64 * 1024 * 1024)) {
            return XisfResult.Failed("XISF header length $headerLength looks implausible")
        }
        // The header starts after the 16-byte prologue, so prologue plus header must fit within
        // the stated stream length.
        if (16 + headerLength > length) {
            return XisfResult.Failed("XISF header length $headerLength exceeds file size ($length bytes)")
        }
        val headerBytes = ByteArray(headerLength.toInt())
        val headerRead = stream.readFully(headerBytes)
        if (headerRead < headerBytes.size) {
            // The reported position counts the 16 prologue bytes so it matches an offset in the
            // file.
            return XisfResult.Failed("truncated after ${16 + headerRead} bytes")
        }

        val header = parseHeader(headerBytes)
        val ok = when (header) {
            is HeaderResult.Failed -> return XisfResult.Failed(header.reason)
            is HeaderResult.Ok -> header
        }
        // The total length is passed on so the attachment's offset and size can be checked against
        // the file's end.
        return buildImage(ok.attrs, ok.cfaPattern, length)
    }

    /**
     * This is the internal outcome of header parsing, which `decodeStream` maps onto `XisfResult`.
     */
    private sealed class HeaderResult {
        data class Ok(
            val attrs: Map<String, String>,
            val cfaPattern: String?,
        ) : HeaderResult()

        data class Failed(val reason: String) : HeaderResult()
    }

    /** Parses the header XML: first `<Image>` attributes plus its Bayer pattern, if any. */
    private fun parseHeader(bytes: ByteArray): HeaderResult {
        // Turning off DTD support and external entities means the header XML is parsed without
        // resolving any DTD or external entity it declares.
        val factory = XMLInputFactory.newInstance()
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        try {
            val reader = factory.createXMLStreamReader(ByteArrayInputStream(bytes), "UTF-8")
            var image: Map<String, String>? = null
            var keywordPattern: String? = null // explicit Bayer pattern keyword (wins)
            var extensionPattern: String? = null // <ColorFilterArray> pattern (fallback)

            // Locate the first <Image> element.
            while (image == null && reader.hasNext()) {
                // Elements are matched by local name, so a namespace prefix does not matter.
                // Attributes are keyed by local name with values trimmed, and a later attribute
                // with the same local name overwrites an earlier one.
                if (reader.next() == XMLStreamConstants.START_ELEMENT && reader.localName == "Image") {
                    val attrs = LinkedHashMap<String, String>()
                    for (i in 0 until reader.attributeCount) {
                        attrs[reader.getAttributeLocalName(i)] = reader.getAttributeValue(i).trim()
                    }
                    image = attrs
                }
            }

            // Scan the <Image> element and its descendants for the CFA pattern, stopping at the
            // end of that element:
            // - <FITSKeyword name=... value="RGGB"/> with a Bayer pattern keyword name: wins.
            // - <ColorFilterArray pattern="RGGB"/>: used when no such keyword is present.
            if (image != null) {
                // The reader sits on the `<Image>` start tag, so depth starts at 1. For
                // `<Image><A/><B/></Image>` it goes 1→2→1→2→1→0, and the loop stops exactly at the
                // `<Image>` end tag, ignoring everything after it.
                var depth = 1 // inside the <Image> element
                while (depth > 0 && reader.hasNext()) {
                    when (reader.next()) {
                        XMLStreamConstants.START_ELEMENT -> {
                            depth++
                            when (reader.localName) {
                                "ColorFilterArray" -> {
                                    // Only the first `ColorFilterArray` inside the image is kept.
                                    if (extensionPattern == null) {
                                        extensionPattern = reader.getAttributeValue(null, "pattern")?.trim()
                                    }
                                }
                                "FITSKeyword" -> {
                                    val name = reader.getAttributeValue(null, "name")?.trim()?.uppercase()
                                    // Keyword names are trimmed and uppercased before the alias
                                    // lookup, and only the first matching keyword is kept.
                                    if (keywordPattern == null && name in HeaderAliases.bayerPatternKeys) {
                                        keywordPattern = reader.getAttributeValue(null, "value")?.let(HeaderValueParser::unquote)
                                    }
                                }
                            }
                        }
                        XMLStreamConstants.END_ELEMENT -> depth--
                    }
                }
            }
            reader.close()
            // A blank keyword value falls through to the `ColorFilterArray` pattern. When both are
            // missing or blank, the pattern is null.
            val cfaPattern = (keywordPattern?.takeIf { it.isNotBlank() } ?: extensionPattern?.takeIf { it.isNotBlank() })
            return if (image != null) {
                HeaderResult.Ok(image, cfaPattern?.trim()?.uppercase())
            } else {
                HeaderResult.Failed("no <Image> element in header")
            }
        } catch (e: XMLStreamException) {
            return HeaderResult.Failed("malformed XISF header XML: ${e.message}")
        } catch (e: RuntimeException) {
            return HeaderResult.Failed("malformed XISF header XML: ${e.message}")
        }
    }

    /** Validates the first-`<Image>` attributes and builds the layout descriptor. */
    private fun buildImage(
        attrs: Map<String, String>,
        cfaPattern: String?,
        fileLength: Long,
    ): XisfResult {
        // geometry = "width:height:channels".
        val geometry = attrs["geometry"] ?: return XisfResult.Failed("<Image> has no geometry attribute")
        // `split` keeps empty fields, so `"10:20:1:"` yields four parts and is reported as
        // unsupported rather than malformed.
        val parts = geometry.split(":")
        if (parts.size != 3) return XisfResult.Unsupported("geometry \"$geometry\" is not width:height:channels")
        val width = parts[0].toIntOrNull()
        val height = parts[1].toIntOrNull()
        val channels = parts[2].toIntOrNull()
        // Non-numeric, zero and negative dimensions are all treated as malformed.
        if (width == null || height == null || channels == null || width <= 0 || height <= 0 || channels <= 0) {
            return XisfResult.Failed("<Image> geometry \"$geometry\" is not three positive integers")
        }

        // sampleFormat must name a known sample type.
        val sampleFormatName =
            attrs["sampleFormat"] ?: return XisfResult.Failed("<Image> has no sampleFormat attribute")
        val sampleType =
            SampleType.fromWireName(sampleFormatName)
                ?: return XisfResult.Unsupported("sample format \"$sampleFormatName\" is not supported")

        // colorSpace: grayscale only.
        val colorSpace = attrs["colorSpace"]?.takeIf { it.isNotBlank() } ?: "Gray"
        if (!colorSpace.equals("Gray", ignoreCase = true)) {
            return XisfResult.Unsupported("colorSpace=\"$colorSpace\" is not supported (Gray only)")
        }

        // byteOrder: little-endian only.
        val byteOrder = attrs["byteOrder"]?.takeIf { it.isNotBlank() } ?: "little"
        if (!byteOrder.equals("little", ignoreCase = true)) {
            return XisfResult.Unsupported("byteOrder=\"$byteOrder\" is not supported (little-endian only)")
        }

        // location = "attachment:position:size".
        val location = attrs["location"] ?: return XisfResult.Failed("<Image> has no location attribute")
        // The mode is checked before the field count so a non-attachment location is reported as
        // unsupported even when it has no offset or size. Fields after the third are ignored.
        val locParts = location.split(":")
        val mode = locParts.firstOrNull() ?: ""
        if (!mode.equals("attachment", ignoreCase = true)) {
            return XisfResult.Unsupported("location=\"$mode\" is not supported (attachment only)")
        }
        if (locParts.size < 3) return XisfResult.Failed("<Image> location \"$location\" has no offset and size")
        val offset = locParts[1].toLongOrNull()
        val dataSize = locParts[2].toLongOrNull()
        if (offset == null || dataSize == null || offset < 0 || dataSize <= 0) {
            return XisfResult.Failed("<Image> location \"$location\" is not attachment:offset:size")
        }
        // Attachments are limited to what fits in an Int, because the layout stores
        // `attachmentBytes` as an Int.
        if (dataSize > Int.MAX_VALUE.toLong()) {
            return XisfResult.Unsupported("attachment is $dataSize bytes, larger than this decoder's 2 GiB limit")
        }

        // compression, if present, must name a supported codec.
        val compression =
            attrs["compression"]?.takeIf { it.isNotBlank() }?.let {
                // The `return`s inside this inline `let` leave `buildImage` itself, so an
                // unsupported or malformed compression attribute ends validation here.
                when (val parsed = parseCompression(it)) {
                    is CompressionResult.Ok -> parsed.compression
                    is CompressionResult.Unsupported -> return XisfResult.Unsupported(parsed.reason)
                    is CompressionResult.Malformed -> return XisfResult.Failed(parsed.reason)
                }
            }

        // subblocks: compressed-size,uncompressed-size pairs; their sums must match the
        // attachment size and the declared uncompressed size.
        val subblocks =
            attrs["subblocks"]?.takeIf { it.isNotBlank() }?.let { blocksAttr ->
                if (compression == null) {
                    return XisfResult.Failed("<Image> states subblocks=\"$blocksAttr\" but no compression")
                }
                val blocks =
                    parseSubblocks(blocksAttr)
                        ?: return XisfResult.Failed("<Image> subblocks=\"$blocksAttr\" is not c,u:c,u:… positive sizes")
                // The sums are taken as Long so many Int-sized blocks cannot overflow. For
                // example, blocks `100,200:50,80` store 150 bytes, which must equal the attachment
                // size.
                val storedSum = blocks.sumOf { it.compressedBytes.toLong() }
                if (storedSum != dataSize) {
                    return XisfResult.Failed("sub-blocks store $storedSum bytes but the attachment is $dataSize")
                }
                val uncompressedSum = blocks.sumOf { it.uncompressedBytes.toLong() }
                // Here `compression` is smart-cast to non-null by the check above. With the
                // example blocks, 200 + 80 = 280 must equal its stated uncompressed size.
                if (uncompressedSum != compression.uncompressedBytes.toLong()) {
                    return XisfResult.Failed(
                        "sub-blocks decompress to $uncompressedSum bytes but compression states " +
                            "${compression.uncompressedBytes}",
                    )
                }
                blocks
            }

        // bounds = "low:high"; defaults to 0:1.
        var low = 0.0
        var high = 1.0
        val boundsAttr = attrs["bounds"]?.takeIf { it.isNotBlank() }
        if (boundsAttr != null) {
            // `"0:65535"` gives low 0 and high 65535, while `"1:1"` or `"5:2"` are rejected
            // because high must exceed low.
            val b = boundsAttr.split(":")
            val l = b.getOrNull(0)?.toDoubleOrNull()
            val h = b.getOrNull(1)?.toDoubleOrNull()
            if (b.size != 2 || l == null || h == null || h <= l) {
                return XisfResult.Failed("<Image> bounds \"$boundsAttr\" is not low:high")
            }
            low = l
            high = h
        }

        // Total sample data vs. the attachment (or the decompressed pixel array): reject
        // truncated or over-declared files here rather than mid-read.
        val pixels = width.toLong() * height * channels
        val decompressedSize = pixels * sampleType.bytesPerSample
        if (decompressedSize > Int.MAX_VALUE.toLong()) {
            return XisfResult.Unsupported("image is $decompressedSize bytes, larger than this decoder's 2 GiB limit")
        }
        // For compressed data, the stated uncompressed size must equal the computed pixel bytes,
        // and the stored size is only checked against sub-blocks. Uncompressed data must fill the
        // attachment exactly.
        if (compression != null) {
            if (compression.uncompressedBytes.toLong() != decompressedSize) {
                return XisfResult.Failed(
                    "compression states ${compression.uncompressedBytes} uncompressed bytes but " +
                        "${width}x$height x$channels ${sampleType.wireName} is $decompressedSize",
                )
            }
        } else if (dataSize != decompressedSize) {
            return XisfResult.Failed(
                "attachment is $dataSize bytes but ${width}x$height x$channels ${sampleType.wireName} is $decompressedSize",
            )
        }

        // The attachment must fit inside the file.
        if (offset + dataSize > fileLength) {
            return XisfResult.Failed(
                "attachment ends at ${offset + dataSize} but the file is only $fileLength bytes " +
                    "(truncated, or not fully copied)",
            )
        }

        // checksum is passed through unverified.
        val checksum = attrs["checksum"]?.takeIf { it.isNotBlank() }
        return XisfResult.Ok(
            XisfImageLayout(
                width = width,
                height = height,
                channels = channels,
                sampleFormat = sampleType,
                colorSpace = colorSpace,
                attachmentOffset = offset,
                attachmentBytes = dataSize.toInt(),
                compression = if (subblocks != null) compression?.copy(subblocks = subblocks) else compression,
                boundsLow = low,
                boundsHigh = high,
                cfaPattern = cfaPattern,
                checksum = checksum,
            ),
        )
    }

    /**
     * Separates codecs this decoder does not handle (`Unsupported`) from badly formed attribute
     * text (`Malformed`). `buildImage` maps these to `Unsupported` and `Failed`.
     */
    private sealed class CompressionResult {
        data class Ok(val compression: XisfCompression) : CompressionResult()

        data class Unsupported(val reason: String) : CompressionResult()

        data class Malformed(val reason: String) : CompressionResult()
    }

    /** Parses `codec[+sh]:uncompressed-bytes[:item-size]`. */
    private fun parseCompression(raw: String): CompressionResult {
        // `"ZSTD+sh:24000000:2"` becomes codec `"zstd+sh"`, checked as `"zstd"`, with 24,000,000
        // uncompressed bytes and item size 2. The stored codec keeps its suffix in lowercase.
        val parts = raw.split(":")
        val codec = parts.getOrNull(0)?.takeIf { it.isNotBlank() }
            ?: return CompressionResult.Malformed("empty compression codec in \"$raw\"")
        val loweredCodec = codec.lowercase()
        // The shuffle suffix is ignored when checking codec support.
        val baseCodec = loweredCodec.removeSuffix("+sh")
        if (baseCodec !in supportedCodecs) {
            return CompressionResult.Unsupported("\"$loweredCodec\"-compressed pixel data is not supported")
        }
        val uncompressed =
            parts.getOrNull(1)?.toLongOrNull()
                ?: return CompressionResult.Malformed("compression \"$raw\" states no uncompressed byte count")
        if (uncompressed <= 0) {
            return CompressionResult.Malformed("compression \"$raw\" states $uncompressed uncompressed bytes")
        }
        // Larger sizes are rejected before the conversion to Int in the result, so that conversion
        // cannot truncate.
        if (uncompressed > Int.MAX_VALUE.toLong()) {
            return CompressionResult.Unsupported(
                "uncompressed data is $uncompressed bytes, larger than this decoder's 2 GiB limit",
            )
        }
        // A third field that is present but non-numeric is malformed, not defaulted.
        val itemSize =
            if (parts.size > 2) {
                parts[2].toIntOrNull()
                    ?: return CompressionResult.Malformed("compression \"$raw\" has a non-numeric item size")
            } else {
                1 // item size defaults to 1
            }
        if (itemSize <= 0) return CompressionResult.Malformed("compression \"$raw\" states item size $itemSize")
        return CompressionResult.Ok(XisfCompression(loweredCodec, uncompressed.toInt(), itemSize))
    }

    /** Parses `compressed-size,uncompressed-size[:…]` pairs; null if malformed. */
    private fun parseSubblocks(raw: String): List<XisfSubblock>? {
        val blocks = mutableListOf<XisfSubblock>()
        // Each `:`-separated field must be exactly one `compressed,uncompressed` pair. A trailing
        // `:` produces an empty pair with one field, so the whole attribute is rejected.
        for (pair in raw.split(":")) {
            val fields = pair.split(",")
            if (fields.size != 2) return null
            val compressed = fields[0].trim().toIntOrNull() ?: return null
            val uncompressed = fields[1].trim().toIntOrNull() ?: return null
            // Zero-sized blocks are rejected, as is any size that does not fit in an Int.
            if (compressed <= 0 || uncompressed <= 0) return null
            blocks += XisfSubblock(compressed, uncompressed)
        }
        return blocks
    }

    /** Reads into [buf] until full or EOF; returns the byte count read. */
    private fun InputStream.readFully(buf: ByteArray): Int {
        var off = 0
        while (off < buf.size) {
            // Each `read` asks only for the remaining space, so `off` never exceeds the buffer
            // size. A negative result means EOF and ends the loop early.
            val n = read(buf, off, buf.size - off)
            if (n < 0) break
            off += n
        }
        return off
    }
}
