/*
 * Reads an XISF file's 16-byte prologue and length-prefixed XML header, and turns the header into
 * a RawHeader wrapped in HeaderResult. readFile gets the file size, then readStream checks the
 * magic, decodes the header length, checks it against the file size, reads exactly that many bytes
 * and hands them to parseHeader. parseHeader walks the StAX events once, collecting FITS keywords,
 * properties, the Image imageType attribute and the first non-blank CFA pattern. Truncation, a bad
 * magic and XML errors come back as HeaderResult.Failed.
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
import javax.xml.stream.XMLStreamReader

/**
 * Reads an XISF file's prologue and XML header and builds a [RawHeader]. The header is parsed
 * with StAX over a bounded on-heap byte buffer; the attachment is never read. DTD support and
 * external entities are disabled so a header can't pull in DOCTYPE or external-entity content.
 */
object XisfReader {

    /** Reads the prologue and XML header of the XISF file at [path]. */
    fun readFile(path: Path): HeaderResult {
        // The size is fetched first so that readStream can reject a header length larger than the
        // file before it allocates a buffer.
        val size = try {
            Files.size(path)
        } catch (e: IOException) {
            return HeaderResult.Failed("cannot read file: ${e.message}")
        }
        return try {
            Files.newInputStream(path).use { stream -> readStream(stream, size) }
        } catch (e: IOException) {
            HeaderResult.Failed("cannot read file: ${e.message}")
        }
    }

    /** Reads the 16-byte prologue and the XML header from [stream]; [fileSize] bounds the header length. */
    fun readStream(stream: InputStream, fileSize: Long): HeaderResult {
        val prologue = ByteArray(16)
        val got = readFully(stream, prologue)
        if (got < 16) {
            return HeaderResult.Failed("truncated after $got bytes (no full XISF prologue)")
        }
        val magic = String(prologue, 0, 8, Charsets.US_ASCII)
        if (magic != "XISF0100") return HeaderResult.Failed("not an XISF file (bad magic '$magic')")

        // Bytes 8 to 11 hold an unsigned little-endian 32-bit length, and the mask keeps a
        // high-bit value positive: bytes FF FF FF FF give 4294967295 rather than -1. Bytes 12 to
        // 15 are not read.
        val headerLen = ByteBuffer.wrap(prologue, 8, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
        if (16 + headerLen > fileSize) {
            return HeaderResult.Failed("XISF header length $headerLen exceeds file size ($fileSize bytes)")
        }
        val header = ByteArray(headerLen.toInt())
        val read = readFully(stream, header)
        if (read < header.size) {
            return HeaderResult.Failed("truncated after ${16 + read} bytes")
        }
        return parseHeader(header)
    }

    private fun parseHeader(bytes: ByteArray): HeaderResult {
        // LinkedHashMap keeps header order, and a duplicate keyword or property id overwrites the
        // earlier value but keeps its first position.
        val keywords = LinkedHashMap<String, String>()
        val properties = LinkedHashMap<String, String>()
        var imageTypeAttr: String? = null
        var cfaPattern: String? = null

        // No DTDs and no external entities: the header is untrusted input.
        val factory = XMLInputFactory.newInstance()
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)

        return try {
            val r: XMLStreamReader = factory.createXMLStreamReader(ByteArrayInputStream(bytes), "UTF-8")
            var pendingProperty: String? = null
            val text = StringBuilder()
            while (r.hasNext()) {
                when (r.next()) {
                    // Matching uses localName, so namespace prefixes make no difference.
                    XMLStreamConstants.START_ELEMENT -> when (r.localName) {
                        "Image" -> r.getAttributeValue(null, "imageType")?.let {
                            imageTypeAttr = HeaderValueParser.unquote(it)
                        }
                        "FITSKeyword" -> {
                            val name = r.getAttributeValue(null, "name")
                            val value = r.getAttributeValue(null, "value")
                            if (name != null && value != null) {
                                // Names are trimmed and upper-cased, so "object " and "OBJECT" end
                                // up under the same key, and the later one wins.
                                keywords[name.trim().uppercase()] = HeaderValueParser.unquote(value)
                            }
                        }
                        "ColorFilterArray" -> if (cfaPattern == null) {
                            cfaPattern = r.getAttributeValue(null, "pattern")
                                ?.let { HeaderValueParser.unquote(it).takeIf(String::isNotBlank) }
                        }
                        "Property" -> {
                            val id = r.getAttributeValue(null, "id")
                            val value = r.getAttributeValue(null, "value")
                            if (id != null && value != null) {
                                properties[id] = HeaderValueParser.unquote(value)
                                pendingProperty = null
                            } else {
                                // A Property without a value attribute gets its value from its
                                // text content up to the matching end tag. The buffer is cleared
                                // here so that text from an earlier property doesn't carry over.
                                pendingProperty = id // scalar value, if any, is the element text
                                text.setLength(0)
                            }
                        }
                    }
                    XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA -> {
                        // One value may arrive as several CHARACTERS or CDATA events, so they are
                        // appended. Text outside a pending Property is ignored.
                        if (pendingProperty != null) text.append(r.text)
                    }
                    XMLStreamConstants.END_ELEMENT -> {
                        if (r.localName == "Property" && pendingProperty != null) {
                            properties[pendingProperty] = HeaderValueParser.unquote(text.toString())
                            pendingProperty = null
                        }
                    }
                }
            }
            r.close()
            HeaderResult.Ok(RawHeader(ImageFormat.XISF, keywords, properties, imageTypeAttr, cfaPattern))
        } catch (e: XMLStreamException) {
            HeaderResult.Failed("malformed XISF header XML: ${e.message}")
        } catch (e: RuntimeException) {
            HeaderResult.Failed("malformed XISF header XML: ${e.message}")
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked for. It returns the count actually
     * filled, which is short only at end of stream, so callers can report where truncation
     * happened.
     */
    private fun readFully(stream: InputStream, bytes: ByteArray): Int {
        var offset = 0
        while (offset < bytes.size) {
            val n = stream.read(bytes, offset, bytes.size - offset)
            if (n < 0) break
            offset += n
        }
        return offset
    }
}
