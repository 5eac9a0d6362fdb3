/*
 * Locates night logs: a night's date comes from a "(night YYYY-MM-DD)" tag in a name, and logs
 * live in a nina-logs folder beside a given path.
 */
package com.taldarix.nightfront.ninalog

import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate

object NightLogLocator {
    private val NIGHT_PATTERN = Regex("""\(night (\d{4}-\d{2}-\d{2})\)""")

    fun isNightLogName(s: String): Boolean = parseNightDate(s) != null

    fun logsFolderFor(path: Path): Path {
        val abs = path.toAbsolutePath()
        // Without a parent (a bare root), the root itself holds nina-logs.
        val root = abs.parent ?: abs.root
        return root.resolve("nina-logs")
    }

    fun parseNightDate(s: String): LocalDate? {
        val m = NIGHT_PATTERN.find(s) ?: return null
        // A tag with an impossible date such as 2024-02-30 matches the regex but fails to parse,
        // so this returns null.
        return runCatching { LocalDate.parse(m.groupValues[1]) }.getOrNull()
    }

    /**
     * A path that is not a directory, including a missing one, yields an empty list.
     */
    fun listLogFiles(path: Path): List<Path> =
        if (Files.isDirectory(path)) LogFileFinder.findLogFiles(listOf(path)) else emptyList()

    /**
     * The message shown when no night log has been saved in [logPath] yet.
     */
    fun noLogMessage(logPath: Path?): String {
        val location = if (logPath != null) " in $logPath" else " beside this config"
        return "No night log saved" + location + " yet. Add NightFront Save Night's Log as the last of your end steps, and check its NightFront Config is this config (an older plugin: its NightFront Data Folder)."
    }
}
