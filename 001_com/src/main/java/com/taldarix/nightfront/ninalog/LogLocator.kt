package com.taldarix.nightfront.ninalog

import java.nio.file.Path
import java.time.LocalDate
import kotlin.io.path.isDirectory

/** Finds the saved NINA night logs: a "nina-logs" folder beside the config. */
object LogLocator {
    /** The "nina-logs" folder beside [planFile]. */
    fun logsFolderFor(planFile: Path): Path =
        planFile
            .toAbsolutePath()
            .let { it.parent ?: it.root }
            .resolve("nina-logs")

    /** The date in a "(night yyyy-MM-dd)" token in [label]; null when absent or not a valid date. */
    fun parseNightDate(label: String): LocalDate? =
        nightLabelPattern.find(label)?.groupValues?.get(1)?.let { date ->
            runCatching { LocalDate.parse(date) }.getOrNull()
        }

    /** The night log files in [folder]; empty when it is not a directory. */
    fun logFilesIn(folder: Path): List<Path> = if (folder.isDirectory()) PlanFileFinder.findPlanFiles(listOf(folder)) else emptyList()

    /** Whether [name] carries a "(night yyyy-MM-dd)" token with a valid date. */
    fun isNightDate(name: String): Boolean = parseNightDate(name) != null

    /**
     * The message shown when no night log has been saved yet. [folder] is the logs folder, or null
     * when there is none to name.
     */
    fun missingLogsMessage(folder: Path?): String {
        // Both branches start with a space so the sentence reads "saved in <folder> yet" or "saved
        // beside this config yet". A null folder falls back to naming the config, not a path.
        val where = if (folder != null) " in $folder" else " beside this config"
        // Only the location varies; the steps and the plugin's options path are fixed text, so
        // they must follow any renaming in the plugin.
        return "No night log has been saved$where yet. Add NightFront Save Night's Log as the last of your " +
            "night's end steps (after sky flats, park and warm-up): at the end of each night it saves the " +
            "night's NINA log into a nina-logs folder beside the config the plugin plans from, and Analysis " +
            "reads it from there. If the plugin already saves it, check that its NightFront Config (NINA's " +
            "Options → Plugins → NightFront) is this config; an older plugin saves into its NightFront Data " +
            "Folder instead, which must then be this config's folder."
    }

    // Matches a "(night yyyy-MM-dd)" token; group 1 is the date.
    private val nightLabelPattern = Regex("""\(night (\d{4}-\d{2}-\d{2})\)""")
}
