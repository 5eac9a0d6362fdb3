package com.taldarix.nightfront.processing

import java.io.InputStream

/**
 * Streams a FITS header: pulls 2880-byte blocks of 36 eighty-character cards until `END`,
 * building an **uppercased keyword** map — case-insensitive matching without caring about the
 * writer's case convention. Hierarchical keywords are not supported.
 */
internal object FitsHeaderReader {
    fun read(stream: InputStream): HeaderResult =
        when (val parsed = readHeader(stream)) {
            is HeaderParseResult.Ok -> HeaderResult.Ok(parsed.header)
            is HeaderParseResult.Failed -> HeaderResult.Failed(parsed.reason)
        }

    /** Like [read], but keeps the byte offset just past the header's last 2880-byte block. */
    fun readHeader(stream: InputStream): HeaderParseResult {
        val map = LinkedHashMap<String, String>()
        var consumed = 0L
        var sawSimple = false
        val block = ByteArray(2880)
        while (true) {
            // readFully keeps reading until the block is full, so short stream reads never split a
            // card.
            val read = stream.readFully(block)
            // The stream ended on a block boundary before any END card.
            if (read == 0) return HeaderParseResult.Failed("header has no END card")
            // A partial block means the file ended mid-header; headers occupy whole blocks.
            if (read < block.size) return HeaderParseResult.Failed("truncated after ${consumed + read} bytes")
            consumed += read
            var cursor = 0
            while (cursor < block.size) {
                // 36 cards of 80 bytes fill 2880 exactly, so cards never straddle blocks.
                val card = String(block, cursor, 80, Charsets.US_ASCII)
                val keyword = card.substring(0, 8).trim().uppercase()
                if (!sawSimple) {
                    // SIMPLE must be the very first card; otherwise the file is rejected.
                    if (keyword != "SIMPLE") return HeaderParseResult.Failed("not a FITS file (no SIMPLE card)")
                    sawSimple = true
                }
                when {
                    // blank cards before END occur — skip
                    keyword.isEmpty() -> {
                    }
                    // consumed counts whole blocks, so END in the second block gives offset 5760.
                    keyword == "END" -> return HeaderParseResult.Ok(
                        RawHeader(ImageFormat.FITS, map, emptyMap(), null),
                        consumed,
                    )
                    // commentary cards carry no value
                    keyword == "COMMENT" || keyword == "HISTORY" -> {
                    }
                    else ->
                        if (card.length >= 10 && card.regionMatches(8, "= ", 0, 2)) {
                            // A repeated keyword overwrites the value but keeps its first
                            // position.
                            map[keyword] = parseValue(card.substring(10))
                        }
                }
                cursor += 80
            }
        }
    }

    private fun InputStream.readFully(buf: ByteArray): Int {
        var offset = 0
        while (offset < buf.size) {
            val n = read(buf, offset, buf.size - offset)
            if (n < 0) break
            offset += n
        }
        return offset
    }

    private fun parseValue(field: String): String {
        val value = field.trimStart()
        if (value.startsWith("'")) {
            val sb = StringBuilder()
            var i = 1
            while (i < value.length) {
                if (value[i] == '\'') {
                    // '' is an escaped quote
                    if (i + 1 < value.length && value[i + 1] == '\'') {
                        sb.append('\'')
                        i += 2
                    } else {
                        // the value's closing quote; the remainder is a comment
                        return sb.toString().trimEnd()
                    }
                } else {
                    sb.append(value[i])
                    i++
                }
            }
            return sb.toString().trimEnd() // unterminated quote
        }
        // Unquoted values stop at the comment slash: " 42 / secs" gives "42".
        return value.substringBefore('/').trim()
    }
}
