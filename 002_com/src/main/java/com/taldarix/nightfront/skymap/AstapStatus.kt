package com.taldarix.nightfront.skymap

import java.nio.file.Files
import java.nio.file.Path

/**
 * What the locator found for ASTAP, and the version it reports when found.
 */
data class AstapStatus(
    val detection: AstapLocator.LocateResult2,
    /** Parsed from the `-h` output; null when absent or unreadable. */
    val version: String?,
) {
    companion object {
        fun detect(
            input: String?,
            launcher: ProcessLauncher = ProcessLauncher.DEFAULT,
            locator: (String?) -> AstapLocator.LocateResult2 = { AstapLocator.locate(it) },
            timeoutMs: Long = 10_000L,
        ): AstapStatus {
            val detection = locator(input)
            // The version is only read when the locator found an executable; any other detection
            // leaves it null.
            val version = (detection as? AstapLocator.LocateResult2.Found)?.let { found ->
                readVersion(found.executable, launcher, timeoutMs)
            }
            return AstapStatus(detection, version)
        }

        fun readVersion(
            executable: Path,
            launcher: ProcessLauncher,
            timeoutMs: Long,
        ): String? {
            // The process output goes to a temp file that is read back and always deleted.
            val out = runCatching { Files.createTempFile("nightfront-astap-version", ".txt") }
                .getOrNull() ?: return null
            return try {
                val p = launcher.start(listOf(executable.toString(), "-h"), out)
                // On timeout the process is destroyed and no version is returned, rather than
                // parsing partial output.
                if (!p.waitFor(timeoutMs)) {
                    p.destroyTree()
                    // The finally block still deletes the temp file on this early return.
                    return null
                }
                // ISO-8859-1 maps every byte to a character, so any output decodes without error.
                AstapLocator.parseVersion(String(Files.readAllBytes(out), Charsets.ISO_8859_1))
            } catch (e: Exception) {
                // A launch or read failure means no version, never an exception to the caller.
                null
            } finally {
                runCatching { Files.deleteIfExists(out) }
            }
        }
    }
}
