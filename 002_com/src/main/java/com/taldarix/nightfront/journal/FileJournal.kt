package com.taldarix.nightfront.journal

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import kotlin.io.path.nameWithoutExtension

/** The journal of the files the program copies for a config, one line per file, beside the config. */
object FileJournal {
    /** The journal file of [configFile]. */
    fun pathFor(configFile: Path): Path = configFile.resolveSibling(configFile.nameWithoutExtension + ".journal")

    /** Appends one line: time, [action], [night], the file's [name], its size and SHA-256. */
    fun record(configFile: Path, action: String, night: LocalDate, name: String, bytes: ByteArray) {
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val line = listOf(Instant.now().toString(), action, night.toString(), name, bytes.size.toString(), sha).joinToString("\t")
        Files.writeString(pathFor(configFile), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }
}
