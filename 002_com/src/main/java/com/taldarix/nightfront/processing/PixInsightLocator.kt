package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.absolute
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

object PixInsightLocator {

    /** Absolute paths as they appear in a launcher script. */
    private val PATH_PATTERN = Regex(Regex.escape("/") + "[^\\s\"'`\$;&|<>()\\\\]+")

    /**
     * Resolve [path] to its real path; a launcher script is followed to the `PixInsight`
     * executable it starts.
     */
    fun resolve(path: Path): Path =
        path.toCanonicalPath()

    /**
     * Same as [resolve], but returns null if [path] is null.
     */
    fun resolveOrNull(path: Path?): Path? =
        path?.toCanonicalPath()

    /**
     * A path that cannot be resolved, such as one that does not exist, falls back to its absolute
     * form; anything not recognised as a launcher script is returned unchanged.
     */
    private fun Path.toCanonicalPath(): Path {
        val canonicalPath = runCatching { this.toRealPath() }.getOrNull() ?: this.absolute()
        return canonicalPath.findPixInsightExecutable() ?: canonicalPath
    }

    /**
     * Whether [path] looks like a PixInsight install root directory (not the executable).
     * Accepts a directory containing `etc/update/default.xuri` or `src/scripts`.
     */
    private fun isPixInsightRoot(path: Path): Boolean {
        return path.resolve("etc").resolve("update").resolve("default.xuri").isRegularFile() ||
                path.resolve("src").resolve("scripts").isDirectory()
    }

    private fun Path.findPixInsightExecutable(): Path? {
        // Any I/O failure yields null, so the caller keeps the canonical path.
        return runCatching {
            if (!isRegularFile()) return null

            val size = Files.size(this)
            // Only files of 2 bytes to 64 KiB are scanned as scripts.
            if (size < 2 || size > 64 * 1024) return null

            val bytes = Files.readAllBytes(this)
            if (bytes[0] != '#'.code.toByte() || bytes[1] != '!'.code.toByte()) return null

            // ISO-8859-1 maps every byte to a character, so decoding never fails.
            val text = bytes.toString(Charsets.ISO_8859_1)
            PATH_PATTERN.findAll(text)
                .map(MatchResult::value)
                .filter { it.endsWith("/bin/PixInsight") || it.endsWith("/bin/PixInsight.sh") }
                .mapNotNull { rawPath ->
                    val binDir = Path(rawPath).parent ?: return@mapNotNull null
                    val installRoot = binDir.parent ?: return@mapNotNull null
                    if (!isPixInsightRoot(installRoot)) return@mapNotNull null

                    // The plain executable is preferred over a matched .sh wrapper; the matched
                    // path is the fallback.
                    val executable = binDir.resolve("PixInsight")
                    (if (executable.isRegularFile()) executable else null)
                        ?: Path(rawPath).takeIf { it.isRegularFile() }
                }
                .firstOrNull()
                ?.let { found -> runCatching { found.toRealPath() }.getOrElse { found.absolute() } }
        }.getOrNull()
    }
}
