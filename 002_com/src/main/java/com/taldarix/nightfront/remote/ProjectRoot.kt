package com.taldarix.nightfront.remote

import java.nio.file.Path

/**
 * Maps absolute paths under a configured root to root-relative paths joined with '/', and back
 * again.
 */
class ProjectRoot(val style: PathStyle, rootText: String) : CacheLookup {

    private val separator = if (style == PathStyle.POSIX) '/' else '\\'

    /** The configured root, normalized (no trailing separator but the filesystem root). */
    private val root: String = normalize(style, rootText)

    /**
     * The trailing separator stops a sibling from matching, so a root of /mnt/a does not claim
     * /mnt/ab/x.
     */
    private val rootPrefix = if (root.endsWith(separator)) root else root + separator

    /** The path under the root; null if [path] isn't a strict descendant. */
    fun relativize(path: Path): String? = relativize(path.toString())

    /** A path's form under this root, or null when it lies outside it. */
    override fun lookup(key: String): String? = relativize(key)

    /** The path under the root; null if [path] isn't a strict descendant. */
    fun relativize(path: String): String? {
        // Forward slashes become backslashes on Windows styles, so either spelling matches the
        // root.
        val p = if (style == PathStyle.POSIX) path else path.replace('/', '\\')
        // Windows-style roots are matched without regard to case.
        val under = if (style == PathStyle.POSIX) p.startsWith(rootPrefix)
            else p.startsWith(rootPrefix, ignoreCase = true)
        if (!under) return null
        val relative = p.substring(rootPrefix.length)
        // The root itself is not a strict descendant.
        if (relative.isEmpty()) return null
        val segments = relative.split(separator)
        // Empty, "." and ".." segments are rejected, so doubled separators and climbing out of the
        // root both give null.
        if (segments.any { !isValidSegment(it) }) return null
        return segments.joinToString("/")
    }

    /** The absolute path for a root-relative [relative]; null if any segment is invalid. */
    fun resolve(relative: String): String? {
        if (relative.isBlank()) return null
        val segments = relative.split('/')
        if (segments.any { !isValidSegment(it) }) return null
        // With a root of Z:\Projects, "a/b" gives Z:\Projects\a\b.
        return rootPrefix + segments.joinToString(separator.toString())
    }

    /** The absolute [Path] for a root-relative [relative]; null if any segment is invalid. */
    fun resolvePath(relative: String): Path? = resolve(relative)?.let(Path::of)

    private fun isValidSegment(segment: String): Boolean {
        if (segment.isEmpty() || segment == "." || segment == "..") return false
        if (style == PathStyle.POSIX) return true
        for (c in segment) {
            if (c in INVALID_CHARS || c.code < 32) return false
        }
        if (segment.last() == '.' || segment.last() == ' ') return false
        // Reserved device names are refused with any extension, so "nul.txt" is refused as well as
        // "NUL".
        val base = segment.substringBefore('.').uppercase()
        return base !in RESERVED_NAMES
    }

    companion object {
        private val INVALID_CHARS = charArrayOf('\\', '<', '>', ':', '"', '|', '?', '*')
        private val RESERVED_NAMES = setOf("CON", "PRN", "AUX", "NUL") +
            (1..9).map { "COM$it" } + (1..9).map { "LPT$it" }

        private fun normalize(style: PathStyle, path: String): String = when (style) {
            // A length above 1 keeps "/" itself intact.
            PathStyle.POSIX -> if (path.length > 1) path.trimEnd('/') else path
            PathStyle.WINDOWS_DRIVE, PathStyle.WINDOWS_UNC ->
                path.replace('/', '\\').let { if (it.length > 3) it.trimEnd('\\') else it }
        }
    }

    /**
     * This runs after root is set because it comes last in the class, so the checks see the
     * normalized value.
     */
    init {
        when (style) {
            PathStyle.WINDOWS_DRIVE -> require(root.length >= 2 && root[1] == ':' && root[0].isLetter()) {
                "WINDOWS_DRIVE root must start with a drive letter and colon " +
                    "(e.g. Z:\\Projects): $rootText"
            }
            PathStyle.WINDOWS_UNC -> require(root.startsWith("\\\\")) {
                "WINDOWS_UNC root must start with \\\\ (e.g. \\\\nas\\astro\\Projects): $rootText"
            }
            PathStyle.POSIX -> require(root.startsWith("/")) {
                "POSIX root must start with / (e.g. /mnt/astro/Projects): $rootText"
            }
        }
    }
}
