/*
 * Resolves a named file in an optional resources directory and tries to open it, first through
 * java.awt.Desktop and then through the platform's open or xdg-open command. The result is null
 * when a launch starts; otherwise it is a one-line message for the user.
 */
package com.taldarix.nightfront.ui

import java.awt.Desktop
import java.io.File

/** Locating files in a resources folder and opening them with the system's default application. */

private fun buildResourceFile(name: String, dir: String?): File? =
    if (dir.isNullOrBlank()) null else File(dir, name)

fun findResourceFile(
    name: String,
    dir: String?,
): File? = buildResourceFile(name, dir)

/**
 * A missing file and a file that could not be opened get different messages.
 */
private fun tryOpenFile(
    file: File?,
    name: String,
    viewer: String,
): String? {
    if (file != null && file.isFile) {
        // getDesktop can throw on headless systems, so a failure there becomes null and falls
        // through to the command path.
        val desktop = runCatching { Desktop.getDesktop() }.getOrNull()
        if (desktop != null && desktop.isSupported(Desktop.Action.OPEN)) {
            if (runCatching { desktop.open(file) }.isSuccess) return null
        }
        val osName = System.getProperty("os.name").orEmpty()
        val native =
            when {
                osName.startsWith("Mac", ignoreCase = true) -> listOf("open", file.absolutePath)
                // Any other system with a '/' separator is tried with xdg-open; Windows gets no
                // command.
                File.separatorChar == '/' -> listOf("xdg-open", file.absolutePath)
                else -> null
            }
        if (native != null &&
            runCatching {
                // Success here means only that the process started, not that a viewer showed the
                // file.
                ProcessBuilder(native)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
            }.isSuccess
        ) {
            return null
        }
        return "No $viewer could be opened from here. $name can be opened by hand from ${file.absolutePath}"
    }
    // A null file means no resources directory was given.
    val where = file?.absolutePath ?: "(this build has no resources folder)"
    return "$name was not found. It should be at $where"
}

fun openFile(
    file: File?,
    name: String,
    viewer: String,
): String? = tryOpenFile(file, name, viewer)
