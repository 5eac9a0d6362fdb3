package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path

/**
 * Directory listing and merge conflict detection for project object names.
 *
 * Listing a directory is the one part of this module that reads the filesystem; the decisions it
 * informs stay pure.
 */
object FileNameScanner {

    /**
     * Result of scanning the originals and calibrated directories.
     */
    data class Listing(
        /** Subdirectory names present in the originals directory, or null if it could not be read. */
        val originals: List<String>?,
        /** Subdirectory names present in the calibrated directory, or null if it could not be read. */
        val calibrated: List<String>?,
    ) {
        /**
         * Reads both directories at once, so each listing reflects the filesystem when this is
         * called.
         */
        companion object {
            /** Lists both directories. */
            fun create(originals: Path, calibrated: Path): Listing =
                Listing(listFileNames(originals), listFileNames(calibrated))
        }
    }

    /**
     * Returns the names of the subdirectories in [dir], or null when the directory exists but could
     * not be read. A directory that does not exist is an empty result, not an error.
     */
    fun listFileNames(dir: Path): List<String>? {
        // A missing directory yields an empty list, not null. collectConflicts treats a null list
        // as unknown and keeps every exact match as a conflict.
        if (!Files.exists(dir)) return emptyList()
        // Any exception while listing becomes null, including an unreadable directory or an I/O
        // failure mid-stream.
        return runCatching {
            // use closes the directory stream, which holds an open handle until closed.
            Files.list(dir).use { stream ->
                stream
                    .filter { Files.isDirectory(it) }
                    .map { file: Path -> file.fileName.toString() }
                    .toList()
            }
        }.getOrNull()
    }

    /**
     * Returns the names from [names] whose sanitized form equals that of [objectName] (ignoring case)
     * and that match none of [targetNames], sorted. Returns empty when [objectName] does not sanitize
     * to a usable name.
     */
    fun findMatchingNames(objectName: String, names: List<String>, targetNames: List<String>): List<String> {
        // A name that does not sanitize never matches. Comparison is case-insensitive on the
        // sanitized forms only.
        val sanitizedTarget = FileNameSanitizer.sanitize(objectName) ?: return emptyList()
        // A name that sameFileName pairs with any target is excluded, so an existing target is
        // never counted as its own match.
        return names.filter { name ->
            FileNameSanitizer.sanitize(name)?.lowercase() == sanitizedTarget.lowercase() &&
                targetNames.none { FileNameSanitizer.sameFileName(name, it) }
        }.sorted()
    }

    /**
     * The merge sources in [names] whose target classifies as [CopyTarget.ExactMatch] and, when
     * [listing] holds both directory listings, that match an entry in either of them.
     */
    fun collectConflicts(
        names: ProjectObjectNames,
        targetNames: List<String>,
        listing: Listing?,
    ): Set<String> = names.mergeInto.filter { (from, to) ->
        ProjectObjectNames.match(from, to, targetNames) is CopyTarget.ExactMatch &&
            (listing == null || listing.originals == null || listing.calibrated == null ||
                findMatchingNames(from, listing.originals, targetNames).isNotEmpty() ||
                findMatchingNames(from, listing.calibrated, targetNames).isNotEmpty())
    }.keys

    /**
     * [names] with every conflicting merge source dropped — returned unchanged when there are no
     * conflicts.
     */
    fun removeConflicts(
        names: ProjectObjectNames,
        targetNames: List<String>,
        listing: Listing?,
    ): ProjectObjectNames {
        // Conflicts are every merge source whose exact-match target also appears in a listing, or
        // in any exact match when a listing is unavailable.
        val conflicts = collectConflicts(names, targetNames, listing)
        // Returns the same instance when nothing conflicts, so callers can detect "no change" by
        // identity.
        return if (conflicts.isEmpty()) names else names.copy(mergeInto = names.mergeInto - conflicts)
    }
}
