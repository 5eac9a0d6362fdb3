package com.taldarix.nightfront.processing

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads an image header from a file, auto-detecting the container format by magic bytes:
 * `SIMPLE  ` (FITS) → [FitsReader], `XISF0100` (XISF) → [XisfReader].
 */
public object ImageHeaderReader {
    public fun readImage(path: Path): HeaderResult {
        // The first eight bytes identify the container format.
        val magic = try {
            Files.newInputStream(path).use { stream ->
                val buffer = ByteArray(8)
                var offset = 0
                // A read may return fewer bytes, so loop until eight arrive or the stream ends.
                // Files under eight bytes give a shorter string that matches neither format.
                while (offset < buffer.size) {
                    val read = stream.read(buffer, offset, buffer.size - offset)
                    if (read < 0) break
                    offset += read
                }
                String(buffer, 0, offset, Charsets.US_ASCII)
            }
        } catch (e: IOException) {
            return HeaderResult.Failed("cannot read file: ${e.message}")
        }
        // FITS gets a fresh stream from the file start, since the probe already consumed the magic
        // bytes.
        return when (magic) {
            "SIMPLE  " -> Files.newInputStream(path).use { stream -> FitsHeaderReader.read(stream) }
            "XISF0100" -> XisfReader.readFile(path)
            else -> HeaderResult.Failed("neither FITS nor XISF")
        }
    }
}
