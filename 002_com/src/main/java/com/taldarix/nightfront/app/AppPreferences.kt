package com.taldarix.nightfront.app

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json

/**
 * The launcher-local preferences file, `~/.config/nightfront/preferences.json`, as an import from
 * another computer writes into it: read the file, merge, back the old file up, write.
 */
object AppPreferences {
    /** What [applyImport] did. */
    sealed interface ImportOutcome {
        /** The merged preferences were written; [backup] is the copy of the former file, if any. */
        data class Written(val backup: Path?) : ImportOutcome

        /** The present file could not be read, so nothing was written. */
        data class NotReadable(val reason: String) : ImportOutcome

        /** The merge, the backup or the write failed; the file is as it was. */
        data class Failed(val reason: String) : ImportOutcome
    }

    private val reader = Json { ignoreUnknownKeys = true; isLenient = true }
    private val writer = Json { prettyPrint = true; encodeDefaults = true }

    fun preferencesPath(): Path = Path.of(System.getProperty("user.home"), ".config", "nightfront", "preferences.json")

    /**
     * Applies [transform] to the file's preferences (defaults when there is no file) and writes
     * the result, first copying a present file to `preferences.before-import-<UTC stamp>.json`.
     * An unreadable file is never overwritten.
     */
    @Synchronized
    fun applyImport(transform: (AppPreferencesData) -> AppPreferencesData): ImportOutcome {
        val path = preferencesPath()
        val current = if (Files.exists(path)) {
            runCatching { reader.decodeFromString(AppPreferencesData.serializer(), Files.readString(path)) }
                .getOrElse { return ImportOutcome.NotReadable("preferences.json could not be read (${reasonOf(it)})") }
        } else {
            AppPreferencesData()
        }
        val merged = runCatching { transform(current) }
            .getOrElse { return ImportOutcome.Failed("the import could not be merged (${reasonOf(it)})") }
        val backup = if (Files.exists(path)) {
            val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC).format(Instant.now())
            var candidate = path.resolveSibling("preferences.before-import-$stamp.json")
            var suffix = 2
            // Two imports in the same second never overwrite an earlier backup.
            while (Files.exists(candidate)) candidate = path.resolveSibling("preferences.before-import-$stamp-${suffix++}.json")
            runCatching { Files.copy(path, candidate) }
                .getOrElse { return ImportOutcome.Failed("preferences.json could not be backed up (${reasonOf(it)})") }
            candidate
        } else {
            null
        }
        runCatching {
            Files.createDirectories(path.parent)
            Files.writeString(path, writer.encodeToString(AppPreferencesData.serializer(), merged))
        }.getOrElse { return ImportOutcome.Failed("preferences.json could not be written (${reasonOf(it)})") }
        return ImportOutcome.Written(backup)
    }

    /** The first line of the message, or the class name when there is none. */
    private fun reasonOf(error: Throwable): String =
        error.message?.lineSequence()?.firstOrNull() ?: error.javaClass.simpleName
}
