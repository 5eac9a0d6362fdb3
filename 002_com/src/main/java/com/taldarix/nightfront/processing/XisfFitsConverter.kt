package com.taldarix.nightfront.processing

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Locale
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamException
import kotlin.math.abs

/**
 * Converts a mono XISF frame to a FITS image.
 *
 * Header: keyword order `SIMPLE, BITPIX, NAXIS, NAXIS1, NAXIS2`, then
 * `BZERO`/`BSCALE` for the unsigned formats, and `ROWORDER = 'BOTTOM-UP'`.
 * XISF carries its metadata as *Property* entries and *FITSKeyword* entries,
 * so the header is synthesised: the frame's own FITS keywords are copied
 * through, and standard-location keywords (`IMAGETYP`, `DATE-OBS`, `EXPTIME`,
 * `FILTER`, binning, `CCD-TEMP`, site position, object coordinates) are derived
 * from the Property metadata. The FITS-structural keywords are skipped, since
 * the rewritten header replaces them. World-coordinate keywords are skipped too:
 * the pixel rows are written bottom-up, so a WCS describing the original
 * orientation would be vertically flipped; a history note asks the user to
 * plate-solve again.
 *
 * Every failure is reported as a [WriteResult.Failed] reason. The pixel data is
 * written one output row at a time.
 */
object XisfFitsConverter {

    /** Outcome of one conversion attempt. */
    sealed class WriteResult {
        data class Written(val path: Path, val alreadyThere: Boolean = false) : WriteResult()
        data class Failed(val reason: String) : WriteResult()
    }

    /** A FITS keyword carried from the XISF FITSKeyword list (value and comment as the producer wrote them). */
    data class XisfKeyword(
        val name: String,
        val value: String?,
        val comment: String?,
    )

    /** The parsed XISF header metadata: the FITSKeyword list, the Property values, and the Image's imageType and checksum attributes. */
    data class XisfMetadata(
        val keywords: List<XisfKeyword>,
        val properties: Map<String, String>,
        val imageType: String?,
        val checksum: String?,
    )

    /** A conversion failure whose message is reported to the user as is. */
    private class ConversionException(message: String) : IOException(message)

    /**
     * Converts [input] (the `.xisf` file) and writes the FITS file at [output]:
     * the FITS bytes go to the sibling `.nfpartial` file, are checked for size,
     * synced to disk, then moved into place, so a failed conversion never leaves
     * a file at [output]. Reports [WriteResult.Failed] for a frame the decoder
     * rejects, a non-mono frame, an unreadable header, or damaged pixel data.
     */
    fun convert(
        input: Path,
        output: Path,
        open: (Path) -> OutputStream = { openOutputFile(it) },
    ): WriteResult {
        val layout = when (val decoded = XisfDecoder.decodeFile(input)) {
            is XisfResult.Ok -> decoded.layout
            is XisfResult.Unsupported -> return WriteResult.Failed(decoded.reason)
            is XisfResult.Failed -> return WriteResult.Failed(decoded.reason)
        }
        // Only mono frames map to the 2-axis image written here.
        if (layout.channels != 1) {
            return WriteResult.Failed("${layout.channels}-channel images are not supported (mono only)")
        }
        // The header is parsed separately from the decoder for keywords, properties and checksum.
        // Its errors are reported as an unreadable header.
        val metadata = try {
            readHeader(input)
        } catch (e: Exception) {
            return WriteResult.Failed(
                "its XISF header could not be read: ${e.message ?: e::class.simpleName}",
            )
        }
        val headerBytes = toHeaderBytes(buildFitsHeader(layout, metadata, input.fileName.toString()))

        val partial = partialPathFor(output)
        return try {
            // The parent is created first so the sibling partial file can be opened there. Keeping
            // it a sibling keeps the move inside one directory.
            output.parent?.let { Files.createDirectories(it) }
            open(partial).use { stream ->
                stream.write(headerBytes)
                writePixels(input, layout, metadata.checksum, stream)
            }
            // The pixel block is padded to 2880 bytes. For example, 1000 x 1000 UINT16 is
            // 2,000,000 bytes, which pads to 2,001,600.
            val expectedSize =
                headerBytes.size + padToBlock(layout.sampleCount.toLong() * layout.sampleFormat.bytesPerSample)
            val actual = Files.size(partial)
            if (actual != expectedSize) throw IOException("wrote $actual bytes, expected $expectedSize")
            // Syncing before the move means the file that appears under the output name already
            // holds all its bytes.
            syncFile(partial)
            try {
                // Without REPLACE_EXISTING the move refuses an existing target, so an existing
                // output file is never overwritten.
                Files.move(partial, output)
                WriteResult.Written(output)
            } catch (e: FileAlreadyExistsException) {
                // A file already holds the output name: report it as already there.
                WriteResult.Written(output, alreadyThere = true)
            }
        } catch (e: ConversionException) {
            // ConversionException messages are reported unchanged. Any other failure is prefixed
            // with the output name.
            WriteResult.Failed(e.message ?: "conversion failed")
        } catch (e: Exception) {
            WriteResult.Failed("could not write ${output.fileName}: ${e.message ?: e::class.simpleName}")
        } finally {
            // After a successful move the partial no longer exists. In every other case, including
            // an existing target, it is removed here.
            runCatching { Files.deleteIfExists(partial) } // never leave the partial file behind
        }
    }

    /** The hidden sibling of [path] that a conversion writes before moving it into place: `.<name>.nfpartial`. */
    fun partialPathFor(path: Path): Path = path.resolveSibling(".${path.fileName}.nfpartial")

    /** Forces the bytes written to [path] to the storage device. */
    fun syncFile(path: Path) {
        // WRITE without CREATE needs the file to exist. force(true) flushes metadata as well as
        // content.
        FileChannel.open(path, StandardOpenOption.WRITE).use { it.force(true) }
    }

    private fun padToBlock(length: Long): Long = (length + 2880 - 1) / 2880 * 2880

    /**
     * Reads the attachment, verifies its checksum (when the header states one),
     * decompresses it when compressed, then writes the pixels row by row,
     * last image row first, byte-swapped to FITS big-endian, with unsigned
     * formats stored signed via the BZERO offset (top bit flipped), and finally
     * zero-fills to a 2880-byte boundary.
     */
    private fun writePixels(path: Path, layout: XisfImageLayout, checksum: String?, stream: OutputStream) {
        val bytesPerSample = layout.sampleFormat.bytesPerSample
        val sampleCount = layout.sampleCount
        val width = layout.width // height comes from layout.height below
        val flipSign = layout.sampleFormat == SampleType.UINT16 || layout.sampleFormat == SampleType.UINT32

        // The whole stored attachment is held in memory, because both checksum and decompression
        // work on the complete buffer.
        val raw = ByteArray(layout.attachmentBytes)
        Files.newByteChannel(path, StandardOpenOption.READ).use { channel ->
            channel.position(layout.attachmentOffset)
            val input = Channels.newInputStream(channel)
            val read = readFully(input, raw, raw.size)
            if (read < raw.size) throw ConversionException(
                "pixel data ends early (truncated, or not fully copied)",
            )
        }
        // Only a definite false fails. A null result lets the data through unchecked.
        val ok = DigestSpecParser.verify(checksum, raw, raw.size)
        if (ok == false) throw ConversionException(
            "its XISF checksum does not match the pixel data (damaged, or not fully copied)",
        )
        val compression = layout.compression
        val pixels: ByteArray
        // Item size 1: samples stored whole, one after another. Item size equal
        // to the sample size: byte-shuffled, one plane per byte position.
        val itemSize: Int
        if (compression == null) {
            pixels = raw
            itemSize = 1
        } else {
            itemSize = if (compression.isShuffled) compression.itemSize else 1
            // A shuffle item size other than 1 or the sample width would scatter bytes across
            // samples, so it is rejected before decompressing.
            if (itemSize != 1 && itemSize != bytesPerSample) throw ConversionException(
                "byte shuffle item size ${compression.itemSize} does not match the $bytesPerSample-byte " +
                    "${layout.sampleFormat.wireName} samples",
            )
            // byteCount is the decompressed size, while attachmentBytes is the stored, possibly
            // compressed size.
            pixels = ByteArray(layout.byteCount)
            val produced = try {
                XisfDecompressor.decompress(compression, raw, raw.size, pixels)
            } catch (e: DecompressionException) {
                throw ConversionException("compressed pixel data is corrupt: ${e.message}")
            }
            if (produced != pixels.size) throw ConversionException(
                "decompressed $produced bytes but the header states ${pixels.size}",
            )
        }
        // One reusable row buffer holds width * bytesPerSample bytes. For example, 4144 UINT16
        // samples make 8288 bytes.
        val rowBytes = width * bytesPerSample
        val row = ByteArray(rowBytes)
        // Emitting bottom-up: walk the image rows in reverse.
        for (y in layout.height - 1 downTo 0) {
            val base = y * width
            for (i in 0 until width) {
                val index = base + i
                val dst = i * bytesPerSample
                for (j in 0 until bytesPerSample) {
                    // XISF samples are little-endian and FITS is big-endian,
                    // so output byte j is sample byte (n - 1 - j).
                    val decodedIndex = if (itemSize == 1) {
                        // Unshuffled example: for 16-bit samples, output byte 0 is stored byte 1
                        // of the sample, which is the high byte.
                        index * bytesPerSample + (bytesPerSample - 1 - j)
                    } else {
                        // Shuffled: byte k of sample i sits at k * sampleCount + i.
                        (bytesPerSample - 1 - j) * sampleCount + index
                    }
                    row[dst + j] = pixels[decodedIndex]
                }
                // Flipping the top bit of the big-endian high byte turns unsigned into signed
                // storage. UINT16 0x0000 becomes 0x8000 (-32768), and adding BZERO 32768 restores
                // 0.
                if (flipSign) row[dst] = (row[dst].toInt() xor 0x80).toByte()
            }
            stream.write(row)
        }
        val dataBytes = sampleCount.toLong() * bytesPerSample
        val padding = (padToBlock(dataBytes) - dataBytes).toInt()
        // Zero bytes pad the data to the 2880-byte block, matching the size convert checks.
        if (padding > 0) stream.write(ByteArray(padding))
    }

    /** Reads up to [size] bytes into [bytes]; returns the count actually read. */
    private fun readFully(stream: InputStream, bytes: ByteArray, size: Int): Int {
        var total = 0
        while (total < size) {
            val n = stream.read(bytes, total, size - total)
            // A negative count means end of stream. The caller compares the total with the size it
            // asked for.
            if (n < 0) break
            total += n
        }
        return total
    }

    /** Reads the 16-byte prologue to find the XML header length, then parses the header XML. */
    fun readHeader(path: Path): XisfMetadata {
        val header = Files.newInputStream(path).use { stream ->
            val prologue = ByteArray(16)
            if (readFully(stream, prologue, 16) < 16) throw IOException("no XISF prologue")
            // Prologue bytes 8-11 hold the header length as an unsigned little-endian 32-bit
            // value. The mask keeps lengths above 2^31 positive.
            val headerLength = ByteBuffer.wrap(prologue, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()
                .toLong() and 0xFFFFFFFFL
            // This cap bounds the allocation below, since the length comes straight from the file.
            if (headerLength > 64L * 1024 * 1024) throw IOException("implausible XISF header length $headerLength")
            val bytes = ByteArray(headerLength.toInt())
            if (readFully(stream, bytes, bytes.size) < bytes.size) throw IOException("truncated XISF header")
            bytes
        }
        return parseHeaderXml(header)
    }

    /**
     * Pulls the *FITSKeyword* entries and the *Property* values out of the XISF
     * header XML with StAX, DTDs and external entities disabled.
     */
    fun parseHeaderXml(bytes: ByteArray): XisfMetadata {
        val factory = XMLInputFactory.newInstance()
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        val keywords = ArrayList<XisfKeyword>()
        val properties = LinkedHashMap<String, String>()
        var imageType: String? = null
        var checksum: String? = null
        try {
            // Only elements inside the first Image element are read; depth counts
            // the open elements in it, and parsing stops when Image closes.
            val reader = factory.createXMLStreamReader(ByteArrayInputStream(bytes), "UTF-8")
            var inImage = false
            var finished = false
            var depth = 0
            var propertyId: String? = null
            val propertyValue = StringBuilder()
            while (reader.hasNext() && !finished) {
                when (reader.next()) {
                    XMLStreamConstants.START_ELEMENT -> {
                        if (!inImage) {
                            if (reader.localName == "Image") {
                                inImage = true
                                depth = 1
                                // Blank attributes become null, so they are never emitted as empty
                                // values.
                                imageType = reader.getAttributeValue(null, "imageType")
                                    ?.trim()?.takeIf { it.isNotEmpty() }
                                checksum = reader.getAttributeValue(null, "checksum")
                                    ?.trim()?.takeIf { it.isNotEmpty() }
                            }
                            continue
                        }
                        depth += 1
                        when (reader.localName) {
                            "FITSKeyword" -> {
                                val name = reader.getAttributeValue(null, "name") ?: continue
                                // Locale.ROOT keeps the uppercasing locale-independent, so
                                // matching against the reserved set and keywordPattern does not
                                // depend on the default locale.
                                keywords += XisfKeyword(
                                    name = name.trim().uppercase(Locale.ROOT),
                                    value = reader.getAttributeValue(null, "value"),
                                    comment = reader.getAttributeValue(null, "comment"),
                                )
                            }
                            "Property" -> {
                                val id = reader.getAttributeValue(null, "id") ?: continue
                                val value = reader.getAttributeValue(null, "value")
                                if (value != null) {
                                    // An attribute value is unquoted, while element text is
                                    // trimmed when its Property closes. A repeated id keeps the
                                    // later value.
                                    properties[id] = HeaderValueParser.unquote(value)
                                } else {
                                    // A Property without a value attribute takes its text content.
                                    // An empty element yields "".
                                    propertyId = id
                                    propertyValue.setLength(0)
                                }
                            }
                        }
                    }
                    XMLStreamConstants.CHARACTERS,
                    XMLStreamConstants.CDATA,
                    -> if (propertyId != null) propertyValue.append(reader.text)
                    XMLStreamConstants.END_ELEMENT -> if (inImage) {
                        if (reader.localName == "Property" && propertyId != null) {
                            properties[propertyId] = propertyValue.toString().trim()
                            propertyId = null
                        }
                        // Depth reaching 0 means the first Image element has closed. Later Image
                        // elements are never read.
                        if (--depth == 0) finished = true
                    }
                }
            }
            reader.close()
        } catch (e: XMLStreamException) {
            // Parser errors surface as IOException so convert reports them as an unreadable
            // header.
            throw IOException("malformed XISF header XML: ${e.message}")
        }
        return XisfMetadata(keywords, properties, imageType, checksum)
    }

    // --- header synthesis -----------------------------------------------------

    // Keywords consumed by the structural header; never re-emitted from the
    // XISF FITSKeyword list.
    private val reservedKeywords = setOf(
        "SIMPLE", "BITPIX", "NAXIS", "EXTEND", "BZERO", "BSCALE", "BLANK",
        "END", "XTENSION", "PCOUNT", "GCOUNT", "GROUPS",
        "CHECKSUM", "DATASUM", // integrity values of the original data, never copied
        "ROWORDER", // the converter's own declaration, not the producer's
    )
    private val naxisPattern = Regex("NAXIS\\d+")
    private val wcsPattern = Regex(
        "WCSAXES|LONPOLE|LATPOLE" +
            "|(CTYPE|CRVAL|CRPIX|CDELT|CUNIT|CROTA)\\d+" +
            "|(CD|PC|PV|PS)\\d+_\\d+" +
            "|(A|B|AP|BP)_(\\d+_\\d+|ORDER|DMAX)",
    )
    // FITS keyword names are 1-8 characters from [A-Z0-9_-]; a longer or exotic
    // XISF key is dropped, never truncated.
    private val keywordPattern = Regex("[A-Z0-9_-]{1,8}")
    /**
     * This accepts FITS D exponents and bare fractions such as "1.5D3", "-.5" and "+12.", and
     * rejects "1e" and "NaN".
     */
    private val numberPattern = Regex("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eEdD][+-]?\\d+)?")

    /**
     * The empty name is the blank commentary keyword.
     */
    private val commentaryKeywords = setOf("COMMENT", "HISTORY", "")

    /** Whether [name] is a world-coordinate keyword. */
    fun isWcsKeyword(name: String): Boolean = wcsPattern.matches(name)

    fun buildFitsHeader(
        layout: XisfImageLayout,
        metadata: XisfMetadata,
        source: String,
    ): List<String> {
        val cards = mutableListOf<String>()
        // UINT8 needs no BZERO because FITS BITPIX 8 is already unsigned.
        val bitpix = when (layout.sampleFormat) {
            SampleType.UINT8 -> 8
            SampleType.UINT16 -> 16
            SampleType.UINT32 -> 32
            SampleType.FLOAT32 -> -32
        }
        cards += formatCard("SIMPLE", "T", "conforms to the FITS standard")
        cards += formatCard("BITPIX", bitpix.toString(), "bits per data value")
        cards += formatCard("NAXIS", "2", "number of data axes")
        cards += formatCard("NAXIS1", layout.width.toString(), "length of data axis 1")
        cards += formatCard("NAXIS2", layout.height.toString(), "length of data axis 2")
        when (layout.sampleFormat) {
            SampleType.UINT16 -> {
                cards += formatCard("BZERO", "32768", "offset data range to that of unsigned short")
                cards += formatCard("BSCALE", "1", "default scaling factor")
            }
            SampleType.UINT32 -> {
                cards += formatCard("BZERO", "2147483648", "offset data range to that of unsigned long")
                cards += formatCard("BSCALE", "1", "default scaling factor")
            }
            else -> {}
        }
        cards += formatCard(
            "ROWORDER", "'BOTTOM-UP'",
            "first row is the bottom of the image (FITS order)",
        )

        // Last occurrence wins for singular keywords.
        val lastIndex = HashMap<String, Int>()
        // Commentary names are left out of lastIndex, so every COMMENT and HISTORY entry is kept
        // in order.
        metadata.keywords.forEachIndexed { i, kw -> if (kw.name !in commentaryKeywords) lastIndex[kw.name] = i }
        var wcsDropped = false
        val emitted = HashSet<String>()
        metadata.keywords.forEachIndexed { i, kw ->
            val name = kw.name
            if (name in commentaryKeywords) {
                // The text is the unquoted value if it is non-blank, otherwise the comment,
                // otherwise empty.
                val text = listOfNotNull(kw.value?.let(HeaderValueParser::unquote), kw.comment)
                    .firstOrNull { it.isNotBlank() } ?: ""
                // A blank keyword name is written as a COMMENT card.
                cards += wrapCommentary(if (name.isEmpty()) "COMMENT" else name, text)
                return@forEachIndexed
            }
            if (isWcsKeyword(name)) {
                wcsDropped = true
                return@forEachIndexed
            }
            // NAXISn keywords are dropped because the structural cards already state the axes.
            if (name in reservedKeywords || naxisPattern.matches(name)) return@forEachIndexed
            // Names that are not valid FITS keywords are dropped; duplicates keep
            // the last value, copied once at its final position.
            if (!name.matches(keywordPattern)) return@forEachIndexed
            // Duplicates keep only their last occurrence. For GAIN=100 followed by GAIN=120, only
            // index 1 is copied, giving 120.
            if (lastIndex[name] != i) return@forEachIndexed
            cards += formatCard(name, kw.value, kw.comment)
            emitted += name
        }
        // Standard-location keywords from the Property metadata, filling only
        // slots the FITSKeyword list did not already speak to.
        cards += mapMetadataToKeywords(metadata, emitted).map { (k, v, c) -> formatCard(k, v, c) }
        // This records the source file name in the header.
        cards += wrapCommentary("HISTORY", "NightFront: converted from $source")
        if (wcsDropped) {
            cards += wrapCommentary(
                "HISTORY",
                "NightFront: WCS keywords dropped (rows stored bottom-up; plate-solve again)",
            )
        }
        return cards
    }

    /**
     * The standard-location keywords derivable from the XISF metadata:
     * IMAGETYP, DATE-OBS (Observation:Time:Start), EXPTIME (keyword EXPOSURE or
     * Instrument:ExposureTime), FILTER, XBINNING/YBINNING, CCD-TEMP (Instrument:
     * Sensor:Temperature), SITELAT/SITELONG (Observation:Location:*), OBJECT and
     * OBJCTRA/OBJCTDEC (Observation:Object) — each only when the FITSKeyword list
     * did not name it already, so the producer's own keyword always wins.
     */
    fun mapMetadataToKeywords(
        metadata: XisfMetadata,
        emitted: Set<String>,
    ): List<Triple<String, String?, String?>> {
        val out = mutableListOf<Triple<String, String?, String?>>()
        val p = metadata.properties
        fun addString(key: String, value: String?, source: String) {
            val v = value?.trim()
            // A key is skipped if the FITSKeyword list already emitted it or an earlier mapping
            // added it, so the first source wins.
            if (v.isNullOrEmpty() || key in emitted || out.any { it.first == key }) return
            out += Triple(key, quoteString(v), "from XISF $source")
        }
        fun addNumber(key: String, value: String?, source: String) {
            val v = value?.trim()
            if (v == null || !v.matches(numberPattern) || key in emitted || out.any { it.first == key }) return
            out += Triple(key, v, "from XISF $source")
        }
        addString("IMAGETYP", metadata.imageType, "image type")
        addString(
            "DATE-OBS", p["Observation:Time:Start"]?.trim()?.removeSuffix("Z"),
            "Observation:Time:Start",
        )
        // The first EXPTIME added wins, so the EXPOSURE keyword takes precedence
        // over the Instrument:ExposureTime property.
        addNumber("EXPTIME", metadata.keywords.findLast { it.name == "EXPOSURE" }?.value?.trim(), "keyword EXPOSURE")
        addNumber("EXPTIME", p["Instrument:ExposureTime"], "Instrument:ExposureTime")
        addString("FILTER", p["Instrument:Filter:Name"], "Instrument:Filter:Name")
        addNumber("XBINNING", p["Instrument:Camera:XBinning"], "Instrument:Camera:XBinning")
        addNumber("YBINNING", p["Instrument:Camera:YBinning"], "Instrument:Camera:YBinning")
        addNumber("CCD-TEMP", p["Instrument:Sensor:Temperature"], "Instrument:Sensor:Temperature")
        addNumber("SITELAT", p["Observation:Location:Latitude"], "Observation:Location:Latitude")
        addNumber("SITELONG", p["Observation:Location:Longitude"], "Observation:Location:Longitude")
        p["Observation:Object:Name"]?.trim()
            ?.let { addString("OBJECT", it, "Observation:Object:Name") }
        // RA arrives in degrees and is divided by 15 to give hours. For example, 83.82 becomes
        // 5.588 h, then 20117 s, giving "05 35 17". A non-numeric RA is skipped.
        p["Observation:Object:RA"]?.trim()?.toDoubleOrNull()
            ?.let { addString("OBJCTRA", formatSexagesimal(it / 15.0, signed = false), "Observation:Object:RA") }
        // Declination stays in degrees. For example, -5.391 becomes 19408 s, giving "-05 23 28".
        p["Observation:Object:Dec"]?.trim()?.toDoubleOrNull()
            ?.let { addString("OBJCTDEC", formatSexagesimal(it, signed = true), "Observation:Object:Dec") }
        return out
    }

    /** A decimal value (RA hours or declination degrees) as `HH MM SS`, with a sign when [signed]. */
    fun formatSexagesimal(degrees: Double, signed: Boolean): String {
        val sign = if (degrees < 0) "-" else "+"
        // Rounding to whole seconds can carry into minutes and hours, which is why h, m and s are
        // split from the rounded total.
        var total = Math.round(abs(degrees) * 3600.0) // rounded to whole seconds
        // Example of the wrap: 359.99985 degrees is 23.99999 h, which is 86399.96 s, rounding to
        // 86400 and becoming 00 00 00.
        if (!signed) total %= 86400 // RA 24.0h wraps to 00 00 00
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        val body = "%02d %02d %02d".format(h, m, s)
        return if (signed) sign + body else body
    }

    /** `value`-style quoting: doubled single quotes, CARD80 length bound by formatCard. */
    private fun quoteString(s: String): String = "'" + s.replace("'", "''") + "'"

    /** FITS cards are ASCII: any non-printable or non-ASCII character becomes `?`. */
    fun toAscii(s: String): String = buildString {
        for (c in s) append(if (c.code in 0x20..0x7E) c else '?')
    }

    /**
     * Renders one 80-column card: left-justified name, `= ` indicator, the value
     * (strings quoted with a minimum width of eight inside the quotes, numbers and
     * logicals right-justified to column 30; long values are truncated to fit the
     * card), and an optional ` / comment` within the space left.
     */
    fun formatCard(name: String, value: String?, comment: String?): String {
        val n = name.padEnd(8, ' ')
        val v = value?.trim() ?: ""
        val body = if (v.isEmpty()) "" else when {
            // A pre-quoted value is unquoted and re-quoted, so its quote doubling and minimum
            // width match every other string.
            v.length >= 2 && v.first() == '\'' && v.last() == '\'' ->
                formatStringValue(HeaderValueParser.unquote(v))
            // Numbers, T and F are right-justified to column 30 (8 + 2 + 20). Anything else, such
            // as a bare word, becomes a quoted string.
            v.matches(numberPattern) || v == "T" || v == "F" -> v.padStart(20)
            else -> formatStringValue(v)
        }
        var head = n + "= " + body
        val c = comment?.let(::toAscii)?.trim().orEmpty()
        // The separator needs three columns after the value: "value / comment".
        if (c.isNotEmpty() && head.length + 3 < 80) head += " / " + c.take(80 - head.length - 3)
        // take(80) bounds a number or logical longer than the 70 columns left after "= ".
        return head.padEnd(80, ' ').take(80)
    }

    /** A CARD80-bounded quoted string: at least 8 characters between the quotes, quotes doubled in place. */
    private fun formatStringValue(s: String): String {
        // A doubled quote is checked as one piece, so the limit never splits it.
        val max = 80 - 12 // 80 columns, minus the 10-column name and "= " and two quote characters
        val inner = buildString {
            for (c in toAscii(s).trimEnd()) {
                val piece = if (c == '\'') "''" else c.toString()
                if (length + piece.length > max) break
                append(piece)
            }
        }.padEnd(8, ' ')
        return "'$inner'"
    }

    /** COMMENT/HISTORY cards: the text is split into 72-character pieces, one per card. */
    private fun wrapCommentary(kind: String, text: String): List<String> {
        val ascii = toAscii(text)
        // Empty text still yields one card holding just the keyword.
        if (ascii.isEmpty()) return listOf(kind.padEnd(80, ' '))
        // Each piece is 72 characters, which fills the 80 columns after the 8-column name.
        return ascii.chunked(72).map { (kind.padEnd(8, ' ') + it).padEnd(80, ' ') }
    }

    /** Cards + END, space-padded to the 2880-byte header block. */
    private fun toHeaderBytes(cards: List<String>): ByteArray {
        val text = buildString {
            cards.forEach { append(it) }
            append("END".padEnd(80, ' '))
            // 2880 bytes is 36 cards. For example, 12 cards plus END take 1040 bytes, padded to
            // 2880.
            while (length % 2880 != 0) append(' ')
        }
        // Every character is printable ASCII by now, so this gives one byte per character.
        return text.toByteArray(Charsets.US_ASCII)
    }

    /**
     * TRUNCATE_EXISTING clears any partial file left by an earlier interrupted run.
     */
    private fun openOutputFile(path: Path): OutputStream =
        Files.newOutputStream(
            path,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE,
        )
}
