package com.taldarix.nightfront.move

import java.time.LocalDate
import kotlinx.serialization.json.Json

/**
 * Small shared facts about the tool and the machine it runs on —
 * the names a bundle gets, and the OS family.
 */
public object MoveSupport {
    /**
     * `NightFront-move-<computer>-<yyyy-mm-dd>.zip`.
     */
    public fun archiveName(computerName: String, date: LocalDate): String = "NightFront-move-${sanitizeName(computerName)}-$date.zip"

    /** Keeps a computer name filesystem-safe; a blank one becomes "computer". */
    public fun sanitizeName(name: String): String {
        // Trimming first keeps edge spaces from becoming underscores; "my laptop" becomes
        // "my_laptop".
        val cleaned = name.trim().map { c -> if (c.isLetterOrDigit() || c == '-' || c == '_') c else '_' }.joinToString("")
        // Only an empty or all-space name falls back; "!!" still gives "__".
        return cleaned.ifEmpty { "computer" }
    }

    /** The OS as the bundle spells it: windows, macos, linux. */
    public fun osFamily(osName: String = System.getProperty("os.name") ?: ""): String {
        val name = osName.lowercase()
        return when {
            name.startsWith("windows") -> "windows"
            // Any name matching neither check, including a blank one, counts as linux.
            name.startsWith("mac") || name.contains("darwin") -> "macos"
            else -> "linux"
        }
    }

    /** True for the windows and macos families. */
    public fun isDesktop(osName: String): Boolean = osName == "windows" || osName == "macos"

    /** True only for the windows family. */
    public fun isWindows(osName: String): Boolean = osName == "windows"

    /** Json configuration for the manifest. */
    public val manifestJson: Json = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    /** Json configuration used to decode a bundle's manifest. */
    public val prefsJson: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
}
