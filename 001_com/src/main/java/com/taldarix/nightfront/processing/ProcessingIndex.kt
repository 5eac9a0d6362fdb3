package com.taldarix.nightfront.processing

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Persisted processing state of a calibration library: folder layout, master annotations
 * and the per-project maps (links, stacking overrides, reviewed/stacked lights, object names).
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ProcessingIndex(
    val schemaVersion: Int = 1,
    val imagingSystemNames: List<String> = emptyList(),
    val libraryFolder: String = "Calibration Library",
    val lightsSubfolder: String = "Originals",
    val outputSubfolder: String = "Calibrated",
    val stackedSubfolder: String = "Stacked",
    val layoutVersion: Int = 0,
    val inboxSubfolder: String = "Inbox",
    val completedFolder: String = "Completed",
    val projects: Map<String, ProjectLink> = emptyMap(),
    val masterAnnotations: Map<String, MasterAnnotationDto> = emptyMap(),
    val masterDefaults: RigMasterDefaultsDto = RigMasterDefaultsDto.defaults(),
    // Inner values are library-relative paths, rewritten by reconcileFolders.
    val associationOverrides: Map<String, Map<String, String>> = emptyMap(),
    val ignoredFolderNames: List<String> = DefaultFolders.DEFAULT_IGNORED_NAMES.toList(),
    val extraFolders: List<String> = emptyList(),
    val matchFlatsOnRotation: Boolean = true,
    val readoutModeAliases: Map<String, String> = emptyMap(),
    // Values are library-relative paths, rewritten by reconcileFolders.
    val masterPreCalibration: Map<String, String> = emptyMap(),
    val projectStacking: Map<String, ProjectStackingOverride> = emptyMap(),
    val reviewedLights: Map<String, ReviewedLights> = emptyMap(),
    val stackedLights: Map<String, StackedLights> = emptyMap(),
    val projectObjectNames: Map<String, ProjectObjectNames> = emptyMap(),
    val rigId: String? = null,
    // Not serialized.
    @Transient val rigFolderNameAtMint: String? = null,
    val projectNames: Map<String, String> = emptyMap(),
    val systemIds: Map<String, String> = emptyMap(),
    @EncodeDefault(EncodeDefault.Mode.NEVER) val primaryFor: List<String> = emptyList(),
    @EncodeDefault(EncodeDefault.Mode.NEVER) val folderLayout: String = "",
) {
    // Union of the keys of every per-project map.
    val allProjectKeys: Set<String>
        get() = projects.keys + projectStacking.keys + reviewedLights.keys +
            stackedLights.keys + projectObjectNames.keys

    // Readout-mode aliases as a ReadoutModes view, built on each access.
    val readoutModes: ReadoutModes
        get() = ReadoutModes.fromStored(readoutModeAliases)

    // Move the light ids in `frames` from project `from` to project `to` in both the reviewed and the
    // stacked light sets. Pure: returns a new index. The destination gains the moved ids (keeping its own
    // stamp if it has one); a source left without ids loses its entry. A source with no such ids is a no-op.
    fun transferLights(from: String, to: String, frames: Set<Long>): ProcessingIndex {
        val f = from.trim(); val t = to.trim()
        // Keys are trimmed before every lookup, so " A" and "A" address the same project.
        if (f.isEmpty() || t.isEmpty() || f == t || frames.isEmpty()) return this
        val r0 = reviewedLights[f]; val s0 = stackedLights[f]
        // Only ids the source actually holds are moved; ids in `frames` that it lacks are ignored.
        val movedR = r0?.keys?.filter { it in frames }.orEmpty()
        val movedS = s0?.keys?.filter { it in frames }.orEmpty()
        var out = this
        if (r0 != null && movedR.isNotEmpty()) {
            val restR = r0.keys.filterNot { it in frames }
            val dstR = reviewedLights[t]
            // copy replaces only the keys, so the source keeps its own updated stamp.
            val baseR = if (restR.isEmpty()) out.reviewedLights - f else out.reviewedLights + (f to r0.copy(restR))
            out = out.copy(reviewedLights = baseR +
                (t to ReviewedLights((dstR?.keys.orEmpty() + movedR).distinct(), dstR?.updated ?: r0.updated)))
        }
        if (s0 != null && movedS.isNotEmpty()) {
            val restS = s0.keys.filterNot { it in frames }
            val dstS = stackedLights[t]
            val baseS = if (restS.isEmpty()) out.stackedLights - f else out.stackedLights + (f to s0.copy(restS))
            out = out.copy(
                stackedLights = baseS + (t to StackedLights((dstS?.keys.orEmpty() + movedS).distinct(),
                    dstS?.updated ?: s0.updated, dstS?.engineKey.orEmpty())),
            )
        }
        return out
    }

    // Merge project `from` into `to`: per-project entries prefer the destination's own, the light sets
    // are unioned so nothing is lost, and the source's entries are dropped.
    fun mergeProject(from: String, to: String): ProcessingIndex {
        val f = from.trim(); val t = to.trim()
        if (f.isEmpty() || t.isEmpty() || f == t) return this
        fun <V> keep(map: Map<String, V>): Map<String, V> {
            // When neither key has an entry, removing the absent source leaves the map unchanged.
            val v = map[t] ?: map[f] ?: return map - f
            return map - f - t + (t to v)
        }
        val srcR = reviewedLights[f]; val newReviewed = if (srcR != null) {
            val dstR = reviewedLights[t]
            // distinct keeps the destination's ids first, then the source's ids not already
            // present.
            ReviewedLights((dstR?.keys.orEmpty() + srcR.keys).distinct(), dstR?.updated ?: srcR.updated)
        } else reviewedLights[t]
        val srcS = stackedLights[f]; val newStacked = if (srcS != null) {
            val dstS = stackedLights[t]
            StackedLights((dstS?.keys.orEmpty() + srcS.keys).distinct(), dstS?.updated ?: srcS.updated,
                dstS?.engineKey.orEmpty() + srcS.engineKey)
        } else stackedLights[t]
        return copy(
            projects = keep(projects),
            projectStacking = keep(projectStacking),
            reviewedLights = (reviewedLights - f - t) + (newReviewed?.let { mapOf(t to it) } ?: emptyMap()),
            stackedLights = (stackedLights - f - t) + (newStacked?.let { mapOf(t to it) } ?: emptyMap()),
            projectObjectNames = keep(projectObjectNames),
        )
    }

    fun renameProject(from: String, to: String): ProcessingIndex {
        val f = from.trim(); val t = to.trim()
        if (f.isEmpty() || t.isEmpty() || f == t) return this        // no-op
        // Refuse a collision with any EXISTING project: two live maps sharing a key would
        // conflate two projects' state.
        if (t in projects || t in projectStacking || t in reviewedLights || t in stackedLights || t in projectObjectNames) return this
        // Maps without an entry for the source are returned unchanged.
        fun <V> rename(map: Map<String, V>): Map<String, V> { val v = map[f] ?: return map
            return map - f + (t to v) }
        return copy(projects = rename(projects), projectStacking = rename(projectStacking),
            reviewedLights = rename(reviewedLights), stackedLights = rename(stackedLights),
            projectObjectNames = rename(projectObjectNames))
    }

    /**
     * Reconcile the index with an on-disk folder move/rename. Pure: returns the remapped index
     * (this instance when nothing changed) and the targets whose annotation could not be placed.
     *
     * [fromRelPath] is the library-relative path BEFORE the rename, [toRelPath] the path AFTER.
     */
    fun reconcileFolders(fromRelPath: String, toRelPath: String): FolderReconcileResult {
        val from = fromRelPath.trim().trim('/').split('/').filter { it.isNotEmpty() }
        val to = toRelPath.trim().trim('/').split('/').filter { it.isNotEmpty() }
        if (from.isEmpty() || to.isEmpty() || from == to) return FolderReconcileResult(this, emptyList())

        fun remap(path: String): String? {
            val parts = path.split('/')
            if (parts.size < from.size) return null
            // Segments are compared by PathHashes.of rather than by string equality, so a stored
            // path matches whenever its leading segments hash the same as `from`. Whole segments
            // are compared, so "Darks/Old" never matches "Darks/Older/x".
            for (i in from.indices) if (PathHashes.of(parts[i]) != PathHashes.of(from[i])) return null
            // This keeps the unmatched tail, e.g. from "Darks/Old" and to "Flats/New" turn
            // "Darks/Old/300s" into "Flats/New/300s"; a path equal to `from` becomes exactly `to`.
            return (to + parts.drop(from.size)).joinToString("/")
        }

        // Pull moved annotations out, then re-insert them at the new location unless another
        // annotation already maps to the same path hash; such targets are reported instead.
        val moved = masterAnnotations.mapNotNull { (path, ann) -> remap(path)?.let { Triple(path, it, ann) } }
        val movedSrc = moved.map { it.first }.toHashSet()
        // A LinkedHashMap keeps unmoved annotations in their old order; re-inserted ones are
        // appended after them.
        val kept = LinkedHashMap<String, MasterAnnotationDto>()
        for ((p, a) in masterAnnotations) if (p !in movedSrc) kept[p] = a

        val occupied = kept.keys.map { PathHashes.of(it) }.toHashSet()
        val keptBoth = mutableListOf<String>()
        for ((_, target, ann) in moved) {
            val h = PathHashes.of(target)
            // Adding to `occupied` also stops two moved annotations from landing on one hash: the
            // first in masterAnnotations order wins and each later one is reported in keptBoth.
            if (h !in occupied && occupied.add(h)) kept[target] = ann
            else keptBoth.add(target)
        }

        // Carry flat associations and pre-calibration entries by rewriting their path values.
        val overrides = associationOverrides.mapValues { (_, m) ->
            m.mapValues { (_, flatPath) -> remap(flatPath) ?: flatPath } }
        val preCal = masterPreCalibration.mapValues { (_, v) -> remap(v) ?: v }

        val updated = copy(masterAnnotations = kept, associationOverrides = overrides, masterPreCalibration = preCal)
        return FolderReconcileResult(
            if (updated == this) this else updated,
            keptBoth,
        )
    }

    /**
     * Fold project [src]'s state into [dst] (dst's own entries win, light sets are unioned) and drop [src].
     * Used by [remapProjects]. No-op when src==dst or src is not a known project key.
     */
    fun absorbProject(src: String, dst: String): ProcessingIndex {
        // Only src has to be known; dst may be new and then simply receives src's entries.
        if (src == dst || src !in allProjectKeys) return this
        val rs = reviewedLights[src]
        val newReviewed = if (rs != null) {
            val rd = reviewedLights[dst]
            // Unlike mergeProject, light ids here are deduplicated and sorted rather than kept
            // destination-first.
            ReviewedLights((rd?.keys.orEmpty() + rs.keys).toSet().sorted(), ValueMerger.merge(rd?.updated, rs.updated))
        } else reviewedLights[dst]
        val ts = stackedLights[src]
        val newStacked = if (ts != null) {
            val td = stackedLights[dst]
            StackedLights((td?.keys.orEmpty() + ts.keys).toSet().sorted(), ValueMerger.merge(td?.updated, ts.updated),
                ValueMerger.merge(ts, td))
        } else stackedLights[dst]
        return copy(
            projects = retarget(projects, dst, src),
            projectStacking = retarget(projectStacking, dst, src),
            projectObjectNames = retarget(projectObjectNames, dst, src),
            reviewedLights = (reviewedLights - src - dst) + (newReviewed?.let { mapOf(dst to it) } ?: emptyMap()),
            stackedLights = (stackedLights - src - dst) + (newStacked?.let { mapOf(dst to it) } ?: emptyMap()),
        )
    }

    /**
     * Re-key per-project state. [mapKey] maps old→new (null/unchanged = skip). Runs [absorbProject]
     * per key in sorted key order and reports the applied old→new pairs.
     */
    fun remapProjects(mapKey: (String) -> String?): ProjectRemapResult {
        var index = this
        val relinked = linkedMapOf<String, String>()
        // The key set is taken once from the original index and visited in sorted order, so chains
        // follow that order. With a→b and b→c, a is absorbed into b first and then b, now holding
        // a's state, into c.
        for (src in allProjectKeys.toSortedSet()) {
            val dst = mapKey(src) ?: continue
            if (dst == src) continue
            index = index.absorbProject(src, dst)
            relinked[src] = dst
        }
        return ProjectRemapResult(index, relinked)
    }

    /** Store display names for known projects. Changed-only: returns this instance when nothing
     *  differs. Skips names for non-existent projects. */
    fun withProjectNames(map: Map<String, String>): ProcessingIndex {
        val known = allProjectKeys
        val changed = linkedMapOf<String, String>()
        // Names for unknown keys and unchanged names are dropped; existing names are never removed
        // here.
        for ((key, name) in map) if (key in known && projectNames[key] != name) changed[key] = name
        return if (changed.isEmpty()) this else copy(projectNames = projectNames + changed)
    }

    // Move/merge one map entry from src to dst; the surviving value at dst prefers the DESTINATION's
    // own entry, else inherits the source's, so state is never lost.
    private fun <V> retarget(map: Map<String, V>, dst: String, src: String): Map<String, V> {
        // Both keys are removed first so that the value left at dst is the only entry for either
        // project.
        val v = map[dst] ?: map[src] ?: return map - src - dst
        return map - src - dst + (dst to v)
    }
}
