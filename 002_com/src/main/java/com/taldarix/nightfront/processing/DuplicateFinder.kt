package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Duplicate-file detection over resolved masters. Groups repeated copies of the same
 * exposure or the same file and picks which copy to keep, with file sizes and content
 * keys supplied by the caller.
 *
 *  - [mapScoredCopies] / [matchCopiesToLibraries]: copies of the same exposure, each
 *    annotated with a [SameBuild] carrying the file-size ratio.
 *  - [chooseCanonicalCopies]: LIBRARY copies with equal size and key, each redundant copy
 *    mapped to the copy to keep.
 *  - [partitionDuplicates]: the same grouping across LIBRARY and non-LIBRARY copies, split
 *    into the two maps of a [ByteIdentity].
 */
object DuplicateFinder {

    /**
     * For each LIBRARY copy with a `DATE-OBS` whose exposure key is shared by at least one
     * other such copy, a [SameBuild] for every other copy of that family.
     */
    fun mapScoredCopies(
        resolved: List<ResolvedMaster>,
        sizeOf: (Path) -> Long?,
    ): Map<Path, List<SameBuild>> {
        val rated = resolved.filter { it.location == FileLocation.LIBRARY && it.header.dateObs != null }
        // With fewer than two dated LIBRARY copies, no family can form.
        if (rated.size < 2) return emptyMap()
        val annotations = mutableMapOf<Path, List<SameBuild>>()
        // The key is compared as a list, so a null field only groups with another null. This
        // differs from `fieldsMatch`. Because `DATE-OBS` is in the key, every family shares one
        // timestamp.
        rated.groupBy { exposureFingerprintKey(it) }.forEach { (_, family) ->
            if (family.size < 2) return@forEach
            for (copy in family) {
                val size = sizeOf(copy.header.path)
                // Each copy lists every other family member, with ratio = this size / other size.
                // For sizes 100 and 50, the first copy gets 2.0 and the second gets 0.5.
                annotations[copy.header.path] = family
                    .filter { it.header.path != copy.header.path }
                    .map { SameBuild(it, ratio(size, sizeOf(it.header.path))) }
            }
        }
        return annotations
    }

    /** The same-exposure match key. */
    private fun exposureFingerprintKey(es: ResolvedMaster): List<Any?> = listOf(
        es.frameType, es.gain, es.offset, es.readoutModeName, es.tempC,
        es.exposureSec, es.binning, es.filter, es.rotatorDeg,
        es.header.dateObs,
    )

    /** Ratio of the first size to the second, or null when either is unknown or the second is not positive. */
    private fun ratio(a: Long?, b: Long?): Double? {
        // A non-positive divisor gives null rather than infinity or NaN. A zero first size still
        // yields 0.0.
        if (a == null || b == null || b <= 0) return null
        return a.toDouble() / b.toDouble()
    }

    // Ordering: rank first, then shortest file name, then absolute path; the canonical pick is the minimum.
    val comparator: Comparator<ResolvedMaster> = compareBy<ResolvedMaster> { CalibrationMatcher.locationRank(it.location) }
        .thenBy { it.header.path.fileName.toString().length }
        .thenBy { it.header.path.toAbsolutePath().normalize().toString() }

    /**
     * Group LIBRARY copies by size and then by [pathOf]; within each group of two or more, every
     * copy other than the one picked by [comparator] maps to that pick. Copies with an unknown
     * size or key are not grouped.
     */
    fun chooseCanonicalCopies(
        resolved: List<ResolvedMaster>,
        sizeOf: (Path) -> Long?,
        pathOf: (Path) -> String?,
    ): Map<Path, ResolvedMaster> {
        val library = resolved.filter { it.location == FileLocation.LIBRARY }
        if (library.size < 2) return emptyMap()
        val out = mutableMapOf<Path, ResolvedMaster>()
        // Grouping by size first means `pathOf` runs only on copies whose size another copy
        // shares.
        library.groupBy { sizeOf(it.header.path) }.forEach { (size, bySize) ->
            if (size == null || bySize.size < 2) return@forEach
            bySize.groupBy { pathOf(it.header.path) }.forEach groups@{ (key, group) ->
                if (key == null || group.size < 2) return@groups
                // The group has at least two members here, so this never falls back.
                val canonical = group.minWithOrNull(comparator) ?: return@groups
                val keep = canonical.header.path.toAbsolutePath().normalize()
                for (es in group) {
                    // Paths are compared after absolute normalization. An entry naming the kept
                    // file by another spelling is therefore never mapped onto itself.
                    if (es.header.path.toAbsolutePath().normalize() != keep) {
                        out[es.header.path] = canonical
                    }
                }
            }
        }
        return out
    }

    /**
     * Match LIBRARY copies from [resolved] with frames from [allFrames] that are neither LIBRARY nor
     * PROJECT_COPY, by size and then by [pathOf]. In a group holding a LIBRARY copy, every non-LIBRARY
     * copy maps to the preferred LIBRARY copy in the first map; in a group without one, every
     * non-LIBRARY copy other than the preferred one maps to it in the second map. Size groups made
     * only of LIBRARY copies are skipped.
     */
    fun partitionDuplicates(
        resolved: List<ResolvedMaster>,
        allFrames: List<ResolvedMaster>,
        sizeOf: (Path) -> Long?,
        pathOf: (Path) -> String?,
    ): ByteIdentity {
        // LIBRARY copies come only from `resolved`. LIBRARY frames in `allFrames` are dropped, and
        // PROJECT_COPY frames never appear in either map.
        val candidates = resolved.filter { it.location == FileLocation.LIBRARY } +
            allFrames.filter { it.location != FileLocation.LIBRARY && it.location != FileLocation.PROJECT_COPY }
        val deletable = mutableMapOf<Path, ResolvedMaster>()
        val keepDeletion = mutableMapOf<Path, ResolvedMaster>()
        candidates.groupBy { sizeOf(it.header.path) }.forEach { (size, bySize) ->
            if (size == null || bySize.size < 2) return@forEach
            // Size groups made only of LIBRARY copies belong to `chooseCanonicalCopies` and are
            // left out here.
            if (bySize.all { it.location == FileLocation.LIBRARY }) return@forEach
            bySize.groupBy { pathOf(it.header.path) }.forEach groups@{ (key, group) ->
                if (key == null || group.size < 2) return@groups
                val outside = group.filter { it.location != FileLocation.LIBRARY }
                if (outside.isEmpty()) return@groups
                val libraryCanonical = group.filter { it.location == FileLocation.LIBRARY }.minWithOrNull(comparator)
                // When a LIBRARY copy is present, all outside copies map to it and none go to the
                // second map. The two maps never share a group.
                if (libraryCanonical != null) {
                    for (es in outside) {
                        deletable[es.header.path] = libraryCanonical
                    }
                    return@groups
                }
                val canonical = outside.minWithOrNull(comparator) ?: return@groups
                val keepNorm = canonical.header.path.toAbsolutePath().normalize()
                for (es in outside) {
                    if (es.header.path.toAbsolutePath().normalize() != keepNorm) {
                        keepDeletion[es.header.path] = canonical
                    }
                }
            }
        }
        return ByteIdentity(deletable, keepDeletion)
    }

    /**
     * Annotate each non-`LIBRARY` frame that has a `DATE-OBS` with the [SameBuild] of every dated
     * `LIBRARY` frame it duplicates (same gear and `DATE-OBS`, compatible fields). Empty when the
     * library has no dated frame.
     */
    fun matchCopiesToLibraries(
        copies: List<ResolvedMaster>,
        library: List<ResolvedMaster>,
        sizeOf: (Path) -> Long?,
    ): Map<Path, List<SameBuild>> {
        val rated = library.filter { it.location == FileLocation.LIBRARY && it.header.dateObs != null }
        if (rated.isEmpty()) return emptyMap()
        val annotations = mutableMapOf<Path, List<SameBuild>>()
        for (copy in copies) {
            // LIBRARY entries in `copies` and undated copies get no annotation.
            if (copy.location == FileLocation.LIBRARY || copy.header.dateObs == null) continue
            val matches = rated
                .filter { it.frameType === copy.frameType && it.header.dateObs == copy.header.dateObs && fieldsMatch(it, copy) }
            if (matches.isNotEmpty()) {
                val size = sizeOf(copy.header.path)
                annotations[copy.header.path] = matches.map { SameBuild(it, ratio(size, sizeOf(it.header.path))) }
            }
        }
        return annotations
    }

    // A field absent on either side counts as matching.
    private fun fieldsMatch(a: ResolvedMaster, b: ResolvedMaster): Boolean =
        optionalEquals(a.gain, b.gain) &&
            optionalEquals(a.offset, b.offset) &&
            optionalEquals(a.readoutModeName, b.readoutModeName) &&
            optionalEquals(a.tempC, b.tempC) &&
            optionalEquals(a.exposureSec, b.exposureSec) &&
            optionalEquals(a.binning, b.binning) &&
            optionalEquals(a.filter, b.filter) &&
            optionalEquals(a.rotatorDeg, b.rotatorDeg)

    private fun <T> optionalEquals(a: T?, b: T?): Boolean =
        a == null || b == null || a == b

    /** Number of distinct keys in [resolved]. */
    fun countDistinctKeys(resolved: List<ResolvedMaster>): Int =
        resolved.map { keyOf(it) }.distinct().size

    /** The path alone for an undated frame, else its exposure key. */
    fun keyOf(es: ResolvedMaster): List<Any?> =
        if (es.header.dateObs == null) listOf(es.header.path) else exposureFingerprintKey(es)

    /** SHA-256 of a file's first 256 KiB, lowercase hex; null if the file can't be read. */
    fun sha256Head(path: Path): String? = runCatching {
        // At most 262144 bytes (256 KiB) are read. Shorter files are hashed whole, and files with
        // equal heads hash alike. Open or read errors become null through `runCatching`.
        val head = Files.newInputStream(path).use { input -> input.readNBytes(262144) }
        // Each byte formats as two hex digits, giving 64 characters for the 32-byte digest.
        MessageDigest.getInstance("SHA-256").digest(head).joinToString("") { "%02x".format(it) }
    }.getOrNull()
}
