package com.taldarix.nightfront.ninalog

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

// Names the diagnostics export and writes pre-built report text to disk.
object DiagnosticsReportWriter {
    /**
     * Date only, so exports on the same day share one file name.
     */
    private val fileTimestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    // File name carries the export date.
    fun fileNameFor(time: LocalDateTime): String =
        "NightFront-diagnostics-${time.format(fileTimestampFormat)}.txt"

    // Writes pre-rendered report text to `path`. Returns the written path.
    fun writeText(path: Path, text: String): Path {
        // Replaces any existing file at path; the text is encoded as UTF-8.
        Files.writeString(path, text, StandardCharsets.UTF_8)
        return path
    }
}
