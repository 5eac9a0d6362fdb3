package com.taldarix.nightfront.app

import java.nio.file.Files
import java.nio.file.Path

/**
 * One-time migration of existing user configuration.
 *
 * When `~/.config/nightfront/` does not exist yet, copies the contents of
 * `~/.config/optisky/` (or, failing that, `~/.config/geneticimager/`) into it. The legacy
 * directories are never modified or deleted.
 */
object LegacyConfigMigrator {
    fun migrateLegacyConfig() {
        try {
            val home = System.getProperty("user.home")
            val alphaDir = Path.of(home, ".config", "geneticimager")
            val betaDir = Path.of(home, ".config", "optisky")
            val releaseDir = Path.of(home, ".config", "nightfront")
            // Already migrated (or user is on a fresh install with nightfront config present).
            if (Files.exists(releaseDir)) return
            // The optisky directory is checked first, so it is used when both legacy directories
            // exist.
            val source = when {
                Files.exists(betaDir) -> betaDir
                Files.exists(alphaDir) -> alphaDir
                else -> return  // no legacy config to migrate
            }
            // If the copy stops partway, the nightfront directory still exists, so later launches
            // return early and never retry.
            source.toFile().copyRecursively(releaseDir.toFile())
        } catch (_: Throwable) {
            // Best-effort: a migration failure must never prevent the app from launching.
        }
    }
}
