package com.taldarix.nightfront.move

import java.nio.file.Path

/**
 * Containment checks for bundle entry names: a name that is empty, holds a NUL character,
 * is absolute, holds a drive letter, a colon or a backslash, or has a `..` component is
 * rejected before anything is resolved against a folder.
 */
public object BundleEntryPaths {
    /**
     * The problem with [entryName], as a plain-language sentence, or null when the name
     * is safe to write. Rejected are:
     *  - the empty string,
     *  - names holding a NUL character,
     *  - names starting with `/` or `\`,
     *  - drive letters (`C:`), any other colon and any backslash,
     *  - `..` components.
     */
    public fun validateEntryName(entryName: String): String? {
        when {
            entryName.isEmpty() -> return "the name is empty"
            '\u0000' in entryName -> return "the name holds a NUL character"
            entryName.startsWith("/") || entryName.startsWith("\\") ->
                return "the name is absolute"
            // The drive-letter test runs before the general colon test so that "C:x" is reported
            // as a drive letter rather than just a colon; either way the name is rejected.
            entryName.contains(DRIVE_LETTER) -> return "the name holds a drive letter"
            ':' in entryName -> return "the name holds a colon"
            '\\' in entryName -> return "the name holds a backslash"
        }
        // Only a whole component equal to ".." is rejected: "a/../b" fails, while "a..b" and "..."
        // pass.
        if (entryName.split('/', '\\').any { it == ".." }) {
            return "the name climbs out of its folder (..)"
        }
        return null
    }

    /**
     * [folder].resolve([entryName]), guaranteed to stay strictly inside [folder]; a name
     * that fails containment throws [UnsafeBundleEntryException].
     */
    public fun resolveEntry(
        folder: Path,
        entryName: String,
    ): Path {
        validateEntryName(entryName)?.let { throw UnsafeBundleEntryException(entryName, it) }
        // Both sides are made absolute and normalized so the prefix test compares like with like.
        val root = folder.toAbsolutePath().normalize()
        val resolved = root.resolve(entryName).normalize()
        // Path.startsWith compares whole components, so "/data/xy" does not count as inside
        // "/data/x". The equality test rejects names such as "." or "./" that resolve to the
        // folder itself.
        if (!resolved.startsWith(root) || resolved == root) {
            throw UnsafeBundleEntryException(entryName, "the name resolves outside its folder")
        }
        return resolved
    }

    private val DRIVE_LETTER = Regex("^[A-Za-z]:")

    public class UnsafeBundleEntryException(
        public val entryName: String,
        public val reason: String,
    ) : Exception("unsafe bundle entry \"$entryName\": $reason")
}
