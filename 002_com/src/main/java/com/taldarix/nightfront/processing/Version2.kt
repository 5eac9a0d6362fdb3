package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * A PixInsight version, major.minor.release with an optional build number.
 *
 * Ordering uses only the major.minor.release triple; the build number is
 * appended for display and takes part in equality, but not in ordering.
 */
class Version2(
    val major: Int,
    val minor: Int,
    val release: Int,
    val build: Int? = null,
) : Comparable<Version2> {

    /**
     * Compares major, then minor, then release -- the fourth (build) component
     * is ignored, so versions differing only in build compare equal.
     */
    override fun compareTo(other: Version2): Int =
        compareValuesBy(this, other, Version2::major, Version2::minor, Version2::release)

    /** e.g. "1.10.1", or "1.9.6.28" when a build number is known. */
    override fun toString(): String {
        val buildSuffix = if (build != null) ".$build" else ""
        return "$major.$minor.$release$buildSuffix"
    }

    override fun hashCode(): Int {
        var result = major.hashCode()
        result = 31 * result + minor.hashCode()
        result = 31 * result + release.hashCode()
        result = 31 * result + (build?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Version2) return false
        if (major != other.major) return false
        if (minor != other.minor) return false
        if (release != other.release) return false
        if (build != other.build) return false
        return true
    }

    companion object VersionLookup {
        private class CacheEntry(val stamp: FileStamp, val version: Version2?)

        private data class FileStamp(val size: Long, val modifiedMillis: Long) {
            override fun toString(): String = "Stamp(size=$size, modifiedMillis=$modifiedMillis)"
        }

        val minimumVersion = Version2(1, 9, 4)
        val minimumUpdateVersion = Version2(1, 9, 6)

        private val VERSION_PATTERN = Regex("""^\s*(\d+)\.(\d+)\.(\d+)(?:\.(\d+))?""")

        /**
         * Only the major.minor.release triple is required. An optional fourth
         * numeric component is captured as [Version2.build] when it is greater
         * than zero; anything after the matched prefix is ignored.
         */
        fun parse(s: String?): Version2? {
            if (s == null) return null
            val match = VERSION_PATTERN.find(s) ?: return null
            val (matchMajor, matchMinor, matchRelease, matchBuild) = match.destructured
            // A digit run too long for Int makes toInt throw; such input yields null.
            return runCatching {
                Version2(
                    matchMajor.toInt(),
                    matchMinor.toInt(),
                    matchRelease.toInt(),
                    matchBuild.toIntOrNull()?.takeIf { it > 0 },
                )
            }.getOrNull()
        }

        // Keyed on the normalized executable path; an entry is reused only
        // while the resolved target's size and modification time are unchanged.
        private val cache = ConcurrentHashMap<String, CacheEntry>()

        /**
         * Resolves [path] to the PixInsight executable it names and returns
         * that executable's version, or null if it can't be determined.
         */
        fun resolveFromPath(path: Path?): Version2? {
            // A path with no matching executable inside is treated as the executable itself.
            val executable = path?.let { AppBundles.findProgramInBundle(it, AppBundles.pixInsightNames) ?: it }
            if (executable == null || !Files.isRegularFile(executable)) return null

            // The key is the path as given, but the stamp comes from its resolved target, so
            // retargeting a link still invalidates the entry.
            val key = executable.toAbsolutePath().normalize().toString()
            val target = PixInsightLocator.resolve(executable)
            // A stat failure returns null without touching the cache.
            val stamp = runCatching {
                FileStamp(Files.size(target), Files.getLastModifiedTime(target).toMillis())
            }.getOrNull() ?: return null

            // Null results are cached too, so an unreadable version is not retried until size or
            // modification time changes.
            cache[key]?.let { cached ->
                if (cached.stamp == stamp) return cached.version
            }

            val version = parse(resolveVersionString(executable))
            cache[key] = CacheEntry(stamp, version)
            return version
        }

        /**
         * The version string read from the executable itself, with a
         * default.xuri read as a fallback only when that yields none.
         *
         * Null when neither source yields one.
         */
        fun resolveVersionString(executable: Path): String? =
            PeVersionReader.readVersion(executable) ?: readVersionFromConfig(executable)

        // Fallback source for a version string: the version references in the
        // installation's default.xuri update-server list.
        private val UPDATE_PATH_PATTERN = Regex("""/update/(\d+\.\d+\.\d+)/""")

        fun readVersionFromConfig(executable: Path): String? {
            return runCatching {
                val exePath = PixInsightLocator.resolve(executable)
                // Only an executable directly inside a directory named bin qualifies; the file is
                // then looked for at <root>/etc/update/default.xuri.
                val binDir = exePath.parent ?: return null
                if (!binDir.fileName.toString().equals("bin", ignoreCase = true)) return null
                val rootDir = binDir.parent ?: return null
                val xuri = rootDir.resolve("etc").resolve("update").resolve("default.xuri")
                if (!Files.isRegularFile(xuri)) return null
                if (Files.size(xuri) > 64 * 1024) return null  // sanity: it's a small plain-text file
                val text = Files.readString(xuri)
                // Success only when every version reference in the file agrees.
                UPDATE_PATH_PATTERN.findAll(text).map { it.groupValues[1] }.toSet().singleOrNull()
            }.getOrNull()
        }
    }
}
