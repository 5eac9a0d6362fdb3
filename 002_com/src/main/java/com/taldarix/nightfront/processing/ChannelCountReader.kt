/*
 * Reads how many planes a light frame has from its header alone, choosing the XISF or FITS reader
 * by the file's extension. The FITS reader takes its keywords from FitsHeaderReader. The XISF
 * reader reads a 16-byte signature block, then the XML header whose length that block gives, then
 * looks at the first Image element. Read and parse failures turn into null rather than escaping.
 */
package com.taldarix.nightfront.processing

import java.io.ByteArrayInputStream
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
 * Counts how many planes a light frame carries, from the header alone.
 *
 * A null answer means the header could not be read or was not recognized.
 */
object ChannelCountReader {

    /**
     * The extension test ignores case. Any other name goes to FITS, and so does a path with no
     * file name.
     */
    fun readChannelCount(path: Path): Int? =
        if ((path.fileName?.toString() ?: "").lowercase().endsWith(".xisf")) {
            readXisfChannelCount(path)
        } else {
            readFitsChannelCount(path)
        }

    fun readFitsChannelCount(path: Path): Int? {
        val parsed = runCatching {
            Files.newInputStream(path).use { FitsHeaderReader.read(it) }
        }.getOrNull() as? HeaderResult.Ok ?: return null
        val naxis = parsed.header.keywords["NAXIS"]?.trim()?.toIntOrNull() ?: return null
        // Fewer than three axes means one plane. Otherwise a missing or non-numeric NAXIS3 gives
        // null; for example, NAXIS=3 and NAXIS3=3 give 3.
        return if (naxis < 3) 1 else parsed.header.keywords["NAXIS3"]?.trim()?.toIntOrNull()
    }

    fun readXisfChannelCount(path: Path): Int? {
        val header = runCatching {
            Files.newInputStream(path).use { input ->
                val sig = ByteArray(16)
                if (readFully(input, sig) < sig.size) return@use null
                if (String(sig, 0, 8, Charsets.US_ASCII) != "XISF0100") return@use null
                // Bytes 8 to 11 hold the header length as an unsigned little-endian 32-bit value.
                // The mask keeps lengths of 2^31 and above positive, so the 64 MiB cap rejects
                // them.
                val len = ByteBuffer.wrap(sig, 8, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
                if (len <= 0 || len > 64L * 1024 * 1024) return@use null
                val buf = ByteArray(len.toInt())
                if (readFully(input, buf) < buf.size) return@use null
                buf
            }
        }.getOrNull() ?: return null

        val factory = XMLInputFactory.newInstance()
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        return try {
            val reader = factory.createXMLStreamReader(ByteArrayInputStream(header), "UTF-8")
            var channels: Int? = null
            while (reader.hasNext()) {
                // Only the first Image element counts, and the scan stops there.
                if (reader.next() == XMLStreamConstants.START_ELEMENT && reader.localName == "Image") {
                    channels = imageChannels(reader)
                    break
                }
            }
            reader.close()
            channels
        } catch (_: XMLStreamException) {
            null
        } catch (_: RuntimeException) {
            null
        }
    }

    private fun imageChannels(reader: XMLStreamReader): Int? {
        // The last colon-separated field of geometry is the channel count, so "4096:3000:3" gives
        // 3.
        val geometry = reader.getAttributeValue(null, "geometry")
            ?.split(':')?.lastOrNull()?.trim()?.toIntOrNull()
        if (geometry != null) return geometry
        // No channel count in the geometry: infer it from the color space.
        return when (reader.getAttributeValue(null, "colorSpace")?.trim()?.lowercase()) {
            "gray", "grayscale" -> 1
            "rgb", "cielab" -> 3
            else -> null
        }
    }

    /**
     * A single read may return fewer bytes than asked, so the loop keeps reading. The total comes
     * up short only when the stream ends.
     */
    private fun readFully(input: InputStream, target: ByteArray): Int {
        var total = 0
        while (total < target.size) {
            val read = input.read(target, total, target.size - total)
            if (read < 0) break
            total += read
        }
        return total
    }
}
