package com.taldarix.nightfront.processing

import java.security.MessageDigest

/**
 * Parses PixInsight `CosmeticCorrection.defects` text -- one `Col` or `Row` entry
 * per non-blank line, exactly `{Col|Row} {address} {begin} {end}`, the last three
 * tokens integers.
 */
object DefectMapParser {
    /**
     * Parses [text] into one [DefectMapRow] per valid non-blank line; any
     * malformed line contributes a [DefectMapError] with its 1-based line
     * number instead of failing the whole parse outright.
     */
    fun parseDefectMap(text: String): DefectMapParseResult {
        val rows = mutableListOf<DefectMapRow>()
        val errors = mutableListOf<DefectMapError>()

        // Lines split on "\n" only. A lone "\r" separator is not a line break.
        for ((index, rawLine) in text.split("\n").withIndex()) {
            // Line numbers count blank lines too, so they match an editor's numbering.
            val lineNumber = index + 1
            // A trailing "\r" (CRLF input) is stripped, not rejected; blank lines are skipped.
            val line = rawLine.removeSuffix("\r").trim()
            if (line.isEmpty()) continue

            // After trim, splitting on whitespace runs gives no empty tokens, so tabs or repeated
            // spaces are accepted.
            val tokens = line.split(Regex("\\s+"))
            if (tokens.size != 4) {
                errors +=
                    DefectMapError(
                        lineNumber,
                        "expected exactly 4 tokens 'Col|Row <address> <begin> <end>', found ${tokens.size}: \"$line\"",
                    )
                continue
            }

            val kindToken = tokens[0]
            // The match is case-sensitive, so "col" or "ROW" is reported as an error.
            val isRow =
                when (kindToken) {
                    "Col" -> false
                    "Row" -> true
                    else -> {
                        errors +=
                            DefectMapError(
                                lineNumber,
                                "expected 'Col' or 'Row', found \"$kindToken\": \"$line\"",
                            )
                        continue
                    }
                }

            // A number too large for Int fails here, so "99999999999" is reported as a non-integer
            // rather than out of range.
            val address = tokens[1].toIntOrNull()
            val begin = tokens[2].toIntOrNull()
            val end = tokens[3].toIntOrNull()
            if (address == null || begin == null || end == null) {
                errors +=
                    DefectMapError(
                        lineNumber,
                        "address, begin and end must be integers: \"$line\"",
                    )
                continue
            }

            // Each value must fit CosmeticCorrection.defects' 0..65535 range.
            val outOfRange =
                listOf(
                    "address" to address,
                    "begin" to begin,
                    "end" to end,
                ).filter { (_, value) -> value !in 0..65535 }
            // All bad values on a line go into one message, e.g. "address=-1, end=70000".
            if (outOfRange.isNotEmpty()) {
                val described = outOfRange.joinToString(", ") { (name, value) -> "$name=$value" }
                errors +=
                    DefectMapError(
                        lineNumber,
                        "$described must be in 0..65535 (CosmeticCorrection.defects' own range): \"$line\"",
                    )
                continue
            }

            rows += DefectMapRow(isRow, address, begin, end)
        }

        // An empty map is refused.
        if (errors.isEmpty() && rows.isEmpty()) {
            errors += DefectMapError(0, "the map has no Col/Row lines — an empty defect list is refused")
        }

        return DefectMapParseResult(rows, errors)
    }

    /** Lowercase hex SHA-256 of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
}
