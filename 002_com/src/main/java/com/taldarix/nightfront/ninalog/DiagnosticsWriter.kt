/*
 * Builds a day-stamped diagnostics file name and writes text to a given path as UTF-8, returning
 * that path. Only the date part of `now` is used, so calls on the same day give the same name.
 */
package com.taldarix.nightfront.ninalog

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object DiagnosticsWriter {
    private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    fun diagnosticsFileName(now: LocalDateTime): String =
        "NightFront-diagnostics-${now.format(dateFormat)}.txt"

    fun writeFile(path: Path, text: String): Path =
        path.also { Files.writeString(it, text, StandardCharsets.UTF_8) }
}
