/*
 * Works out ASTAP availability by running the detector on the root URI and, only for an
 * UnsolvedOutcome that carries an executable, starting that executable with "-h". The merged
 * output is captured in a temporary file and parsed for a version. Any probing failure leaves the
 * version null instead of throwing.
 */
package com.taldarix.nightfront.skymap

import java.nio.file.Files
import java.nio.file.Path

/**
 * Resolved ASTAP availability: detection plus, when an executable is found,
 * its version. Version probing runs `astap_cli -h` with a timeout, never a solve.
 */
data class AstapStatus(
    val detection: SkyCatalogs.SolveOutcome,
    val version: String?,
) {
    companion object {
        fun detect(
            rootUri: String?,
            starter: ProcessStarter = ProcessStarter.Platform,
            detector: (String?) -> SkyCatalogs.SolveOutcome = { root ->
                SkyCatalogs.lookup(root)
            },
            timeoutMillis: Long = 10_000L,
        ): AstapStatus {
            val detection = detector(rootUri)
            // Any other outcome, or a null executable, leaves version null without starting a
            // process.
            val version = (detection as? SkyCatalogs.SolveOutcome.UnsolvedOutcome)?.executable
                ?.let { probeVersion(it, starter, timeoutMillis) }
            return AstapStatus(detection, version)
        }

        fun probeVersion(
            executable: Path,
            starter: ProcessStarter,
            timeoutMillis: Long,
        ): String? {
            // If the temp file cannot be created, null is returned before any process starts.
            val log = runCatching { Files.createTempFile("nightfront-astap-version", ".txt") }
                .getOrElse { return null }
            try {
                val process =
                    starter.start(listOf(executable.toString(), "-h"), log)
                // On timeout the process tree is killed and no output is parsed.
                if (!process.waitFor(timeoutMillis)) {
                    process.destroyTree()
                    return null
                }
                // Decode as ISO-8859-1 so any byte sequence decodes without error.
                return SkyCatalogs.parseVersion(Files.readAllBytes(log).toString(Charsets.ISO_8859_1))
            } catch (e: Exception) {
                // Start, read and parse errors all become null.
                return null
            } finally {
                // Runs on every path, including the early returns, and swallows its own failure.
                runCatching { Files.deleteIfExists(log) }
            }
        }
    }
}
