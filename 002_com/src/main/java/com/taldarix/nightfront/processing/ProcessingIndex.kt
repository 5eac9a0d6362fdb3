package com.taldarix.nightfront.processing

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Serializable processing index: library folder names, per-master decisions and
 * per-project state.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ProcessingIndex(
    val schemaVersion: Int = 1,
    val imagingSystemNames: List<String> = emptyList(),
    val libraryFolder: String = "Calibration Library",
    val lightsSubfolder: String = "Originals",
    val outputSubfolder: String = "Calibrated",
    /** Subfolder where stacked masters are written. */
    val stackedSubfolder: String = "Stacked",
    /** Data-layout generation of the library. */
    val layoutVersion: Int = 0,
    /** Capture assignment inbox folder name. */
    val inboxSubfolder: String = "Inbox",
    /** Folder for reviewed-but-unstacked lights. */
    val completedFolder: String = "Completed",
    /** Project metadata, keyed by project. */
    val projects: Map<String, ProjectLink> = emptyMap(),
    /** Per-master processing decisions, keyed by master path. */
    val masterAnnotations: Map<String, MasterAnnotationDto> = emptyMap(),
    /** Defaults for masters with no per-master choice. */
    val masterDefaults: RigMasterDefaultsDto = RigMasterDefaultsDto.EMPTY,
    /** Per-master explicit association choices, keyed by master path; the inner values are
     *  picked master paths. Sparse; absence means no override. */
    val associationOverrides: Map<String, Map<String, String>> = emptyMap(),
    /** The flat masters each project's stack used, per project. Written only when not empty. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val projectFlatPicks: Map<String, List<FlatPick>> = emptyMap(),
    val ignoredFolderNames: List<String> = ScanConstants.rejectedFolderNames().toList(),
    /** User-added folders to include in scans. */
    val extraFolders: List<String> = emptyList(),
    /** Whether flats are matched to lights by rotation. */
    val matchFlatsOnRotation: Boolean = true,
    /** Readout-mode aliases; read through [readoutModes]. */
    val readoutModeAliases: Map<String, String> = emptyMap(),
    /** Pre-calibration choice per key; the values are master paths and follow [rebasePaths]. */
    val masterPreCalibration: Map<String, String> = emptyMap(),
    /** Per-project stacking override. See [ProjectStackingOverride]. */
    val projectStacking: Map<String, ProjectStackingOverride> = emptyMap(),
    /** Review status per project: the reviewed light dates. See [ReviewedLights]. */
    val reviewedLights: Map<String, ReviewedLights> = emptyMap(),
    /** Stack status per project: the stacked light dates and masters. See [StackedLights]. */
    val stackedLights: Map<String, StackedLights> = emptyMap(),
    /** Per-project object names. */
    val projectObjectNames: Map<String, ProjectObjectNames> = emptyMap(),
    /** Stable rig identity; null when none is set. */
    val rigId: String? = null,
    /** Rig folder name at mint time; not serialized. */
    @Transient
    val rigFolderNameAtMint: String? = null,
    /** Display names per project key; updated by [withProjectNames]. */
    val projectNames: Map<String, String> = emptyMap(),
    /** System ids keyed by imaging-system name. */
    val systemIds: Map<String, String> = emptyMap(),
    /** Systems this index is the primary for. Written only when not empty. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val primaryFor: List<String> = emptyList(),
    /** Rig folder layout; empty when unknown. Written only when not empty. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val folderLayout: String = "",
    /** App version that last wrote this index; null when unknown. Written only when set. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val writtenByVersion: String? = null,
) {
    /** The parsed readout-mode alias table over [readoutModeAliases], built fresh per call. */
    val readoutModes: AliasTable
        get() = AliasTable.fromMap(readoutModeAliases)

    /** Move the selected light dates from folder [from] to [to], carrying every
     *  per-project structure that references them: flat picks (lights intersection; the
     *  source pick is dropped only if it empties), reviewed/stacked markers (the moved
     *  dates drop off the source's set; the destination set unions). Same-project, blank
     *  or empty-date inputs are a no-op. */
    fun moveLights(from: String, to: String, dates: Set<Long>): ProcessingIndex {
        val f = from.trim()
        val t = to.trim()
        // Both names are trimmed first, so " A " and "A" are the same folder.
        if (f.isEmpty() || t.isEmpty() || f == t || dates.isEmpty()) return this
        var next = this
        // flat picks: lights whose date moved follow it to [to]'s pick
        val movedPicks = (projectFlatPicks[f] ?: emptyList()).mapNotNull { pick ->
            val moved = pick.lights.filter { it in dates }
            // Picks with none of the moved dates stay behind, so a pick with no lights never
            // moves.
            if (moved.isNotEmpty()) pick.copy(lights = moved) else null
        }
        if (movedPicks.isNotEmpty()) {
            // A pick with an empty lights list stays at the source as is; a pick whose lights all
            // moved is dropped. E.g. lights [1,2,3] with dates {2}: [2] goes to the destination
            // and [1,3] stays.
            val srcRemaining = (projectFlatPicks[f] ?: emptyList()).mapNotNull { pick ->
                if (pick.lights.isEmpty()) pick
                else pick.copy(lights = pick.lights.filter { it !in dates })
                    .takeIf { it.lights.isNotEmpty() }
            }
            // The source key is removed rather than left mapped to an empty list.
            val absorbed = if (srcRemaining.isEmpty()) projectFlatPicks - f
            else projectFlatPicks + (f to srcRemaining)
            // Moved picks go ahead of the destination's existing picks.
            next = next.copy(projectFlatPicks = absorbed +
                (t to (movedPicks + (projectFlatPicks[t] ?: emptyList()))))
        }
        // reviewed markers: exactly the moved dates drop off the source, join the destination
        next.reviewedLights[f]?.let { src ->
            val moved = src.dateObsMillis.filter { it in dates }
            // Nothing changes when none of the source's reviewed dates are among the moved ones.
            if (moved.isNotEmpty()) {
                val srcDates = src.dateObsMillis.filter { it !in dates }
                val nextReviewed = if (srcDates.isEmpty()) next.reviewedLights - f
                else next.reviewedLights + (f to src.copy(dateObsMillis = srcDates))
                val dst = next.reviewedLights[t]
                // distinct keeps first occurrences: the destination's dates, then the moved ones,
                // unsorted.
                val tDates = ((dst?.dateObsMillis ?: emptyList()) + moved).distinct()
                next = next.copy(reviewedLights = nextReviewed +
                    (t to ReviewedLights(tDates, dst?.reviewedAtUtc ?: src.reviewedAtUtc)))
            }
        }
        // stacked markers: same move; the destination keeps its own masters
        next.stackedLights[f]?.let { src ->
            val moved = src.dateObsMillis.filter { it in dates }
            if (moved.isNotEmpty()) {
                val srcDates = src.dateObsMillis.filter { it !in dates }
                val nextStacked = if (srcDates.isEmpty()) next.stackedLights - f
                else next.stackedLights + (f to src.copy(dateObsMillis = srcDates))
                val dst = next.stackedLights[t]
                val tDates = ((dst?.dateObsMillis ?: emptyList()) + moved).distinct()
                // The source's masters stay on its remaining entry; a destination with no entry
                // starts with no masters.
                next = next.copy(stackedLights = nextStacked +
                    (t to StackedLights(tDates, dst?.stackedAtUtc ?: src.stackedAtUtc,
                        dst?.masters ?: emptyList())))
            }
        }
        return next
    }

    /** Collapse folder [from] into [to]: projects, stacking overrides and object names are
     *  re-keyed onto [to], [to]’s record winning where both exist; flat picks, reviewed and
     *  stacked dates and stacked masters are unioned onto [to]. Same/blank inputs are a no-op. */
    fun combineProjects(from: String, to: String): ProcessingIndex {
        val f = from.trim()
        val t = to.trim()
        if (f.isEmpty() || t.isEmpty() || f == t) return this
        // Dates merge (union, deduplicated); `to`'s timestamp wins when it has one.
        val reviewed = reviewedLights[f]?.let { src ->
            val dst = reviewedLights[t]
            ReviewedLights(
                ((dst?.dateObsMillis ?: emptyList()) + src.dateObsMillis).distinct(),
                dst?.reviewedAtUtc ?: src.reviewedAtUtc,
            )
        } ?: reviewedLights[t]
        val stacked = stackedLights[f]?.let { src ->
            val dst = stackedLights[t]
            StackedLights(
                ((dst?.dateObsMillis ?: emptyList()) + src.dateObsMillis).distinct(),
                dst?.stackedAtUtc ?: src.stackedAtUtc,
                (dst?.masters ?: emptyList()) + src.masters,
            )
        } ?: stackedLights[t]
        // f's picks come before t's, with no deduplication.
        val from2 = {
            val a = (projectFlatPicks[f] ?: emptyList())
            val b = (projectFlatPicks[t] ?: emptyList())
            (a + b)
        }()
        // Both keys are dropped and only t re-added, so f never survives and no empty entry is
        // stored.
        return copy(
            projects = moveMapKey(projects, f, t),
            projectFlatPicks = (((projectFlatPicks - f) - t) +
                (if (from2.isEmpty()) emptyMap() else mapOf(t to from2))),
            projectStacking = moveMapKey(projectStacking, f, t),
            reviewedLights = (((reviewedLights - f) - t) +
                (if (reviewed != null) mapOf(t to reviewed) else emptyMap())),
            stackedLights = (((stackedLights - f) - t) +
                (if (stacked != null) mapOf(t to stacked) else emptyMap())),
            projectObjectNames = moveMapKey(projectObjectNames, f, t),
        )
    }

    /** Re-key folder [from]’s per-project state onto name [to], without merging (used by
     *  folder rename). Refuses (no-op) when [to] already has its own state. Same/blank no-op. */
    fun renameProject(from: String, to: String): ProcessingIndex {
        val f = from.trim()
        val t = to.trim()
        if (f.isEmpty() || t.isEmpty() || f == t) return this
        // containsKey counts a present key regardless of its value.
        fun occupied(map: Map<String, Any?>) = map.containsKey(t)
        // Refusing outright keeps the six maps from ending up split between f and t.
        if (occupied(projects) || occupied(projectStacking) || occupied(reviewedLights) ||
            occupied(stackedLights) || occupied(projectObjectNames) || occupied(projectFlatPicks)
        ) return this // collision → caller must carry/collapse explicitly
        // Maps without f are returned unchanged.
        fun <V> rekey(map: Map<String, V>): Map<String, V> =
            map[f]?.let { (map - f) + (t to it) } ?: map
        return copy(
            projects = rekey(projects),
            projectFlatPicks = rekey(projectFlatPicks),
            projectStacking = rekey(projectStacking),
            reviewedLights = rekey(reviewedLights),
            stackedLights = rekey(stackedLights),
            projectObjectNames = rekey(projectObjectNames),
        )
    }

    /**
     * Re-root the ([oldSeg] → [newSeg]) prefix of every stored master path: the
     * annotation-map keys plus the flat-pick group keys, the association override values and
     * the pre-calibration values. Path components are compared case-insensitively.
     *
     * Identity-key collisions: a rebased annotation key whose case-folded form matches a key
     * that was not moved, or an earlier rebased key, keeps the existing entry; the colliding
     * rebased keys are returned in [ProjectRelocation.aliased].
     */
    fun rebasePaths(oldSeg: String, newSeg: String): ProjectRelocation {
        // Surrounding whitespace and slashes are trimmed and empty segments dropped, so
        // "/Lib//Darks/" gives [Lib, Darks].
        fun segs(p: String) = p.trim().trim('/').split('/').filter { it.isNotEmpty() }
        val old = segs(oldSeg)
        val new = segs(newSeg)
        // This comparison is case-sensitive, so a case-only change such as "lib" to "Lib" still
        // rewrites paths.
        if (old.isEmpty() || new.isEmpty() || old == new) return ProjectRelocation(this, emptyList())
        fun rebase(path: String): String? {
            val comps = path.split('/')
            // A path shorter than the prefix is left alone; one exactly equal to it becomes the
            // new prefix.
            if (comps.size < old.size) return null
            for (i in old.indices) {
                if (CaseFolder.normalize(comps[i]) != CaseFolder.normalize(old[i])) return null
            }
            // The matched components take the new prefix's casing and the rest keep theirs. E.g.
            // old "Lib/Darks", new "Archive", path "lib/DARKS/d1.fits" gives "Archive/d1.fits".
            return (new + comps.subList(old.size, comps.size)).joinToString("/")
        }
        val aliased = ArrayList<String>()

        val anns = masterAnnotations.mapNotNull { (k, v) -> rebase(k)?.let { Triple(k, it, v) } }
        // Every moved key is pruned first, so a rebased key that folds to its own old key's form
        // is not treated as a collision.
        val prunedAnns = masterAnnotations.minus(anns.map { it.first }.toSet())
        val occupied = prunedAnns.keys.mapTo(HashSet<String>()) { CaseFolder.normalize(it) }
        val placed = HashSet<String>()
        val kept = LinkedHashMap<String, MasterAnnotationDto>().apply { putAll(prunedAnns) }
        for ((_, nk, anno) in anns) {
            val n = CaseFolder.normalize(nk)
            // A key already occupied after case folding keeps its entry; this one is aliased.
            if (n in occupied || !placed.add(n)) { aliased += nk } else { kept[nk] = anno }
        }
        // Association override values are rebased only when they lie under the old prefix;
        // other values keep pointing where they did.
        val rebasedAssoc = associationOverrides.mapValues { (_, overrides) ->
            overrides.mapValues { (_, value) -> rebase(value) ?: value }
        }
        val rebased = copy(
            masterAnnotations = kept,
            associationOverrides = rebasedAssoc,
            projectFlatPicks = projectFlatPicks.mapValues { (_, picks) ->
                picks.map { fp -> rebase(fp.groupKey)?.let { fp.copy(groupKey = it) } ?: fp }
            },
            masterPreCalibration = masterPreCalibration.mapValues { (_, v) -> rebase(v) ?: v },
        )
        // By data-class equality, the original instance comes back when no field changed.
        return ProjectRelocation(if (rebased == this) this else rebased, aliased)
    }

    /** Every per-project key anywhere in the index — the universe a [remapNames] pass walks. */
    fun allKeys(): Set<String> =
        projects.keys + projectStacking.keys + reviewedLights.keys +
            stackedLights.keys + projectObjectNames.keys + projectFlatPicks.keys

    /** Move / collapse folder [from] INTO [to]: flat picks union, reviewed/stacked dates
     *  union (deduplicated and sorted) with the newer timestamp and merged masters, and the
     *  destination’s record winning for projects, stacking overrides and object names.
     *  Same or unknown-[from] inputs are a no-op. */
    fun moveProjectInto(from: String, to: String): ProcessingIndex {
        // Unlike the other moves, names are not trimmed. [to] need not exist yet. allKeys leaves
        // out projectNames, so a key known only by name is a no-op.
        if (from == to || from !in allKeys()) return this
        val reviewed = reviewedLights[from]?.let { src ->
            val dst = reviewedLights[to]
            ReviewedLights(
                (dst?.dateObsMillis.orEmpty() + src.dateObsMillis).toSet().sorted(),
                laterTimestamp(dst?.reviewedAtUtc, src.reviewedAtUtc),
            )
        } ?: reviewedLights[to]
        val stacked = stackedLights[from]?.let { src ->
            val dst = stackedLights[to]
            StackedLights(
                (dst?.dateObsMillis.orEmpty() + src.dateObsMillis).toSet().sorted(),
                laterTimestamp(dst?.stackedAtUtc, src.stackedAtUtc),
                mergedMasters(src, dst),
            )
        } ?: stackedLights[to]
        val pickA = projectFlatPicks[from].orEmpty()
        val pickB = projectFlatPicks[to].orEmpty()
        val flatPicks = (pickA + pickB)
        // copyMapKey takes (to, from); [to] still wins. projectNames is not moved.
        return copy(
            projects = copyMapKey(projects, to, from),
            projectFlatPicks = ((projectFlatPicks - from) - to) +
                (if (flatPicks.isEmpty()) emptyMap() else mapOf(to to flatPicks)),
            projectStacking = copyMapKey(projectStacking, to, from),
            reviewedLights = ((reviewedLights - from) - to) +
                (if (reviewed != null) mapOf(to to reviewed) else emptyMap()),
            stackedLights = ((stackedLights - from) - to) +
                (if (stacked != null) mapOf(to to stacked) else emptyMap()),
            projectObjectNames = copyMapKey(projectObjectNames, to, from),
        )
    }

    /** Walk every project key in sorted order and, where [shim] yields a different name,
     *  move that project's state onto it via [moveProjectInto]. Returns the resulting index
     *  together with the applied `old → new` mapping. */
    fun remapNames(shim: (String) -> String?): ProjectKeyCarry {
        val plan = LinkedHashMap<String, String>()
        var index = this
        // Keys are taken once up front, so keys a move creates are not walked; sorting makes the
        // walk order independent of map order.
        for (key in allKeys().toSortedSet()) {
            // A null from shim leaves the key where it is.
            val to = shim(key) ?: continue
            if (to != key) {
                index = index.moveProjectInto(key, to)
                plan[key] = to
            }
        }
        return ProjectKeyCarry(index, plan)
    }

    /** Bulk-upsert backfilled names: each entry for a known project key is set only when the
     *  value changes, so already-known names return this index unchanged. */
    fun withProjectNames(names: Map<String, String>): ProcessingIndex {
        val live = allKeys()
        // Names for keys outside allKeys are dropped.
        val meaningful = names.filter { (k, v) ->
            k in live && projectNames[k] != v
        }
        if (meaningful.isEmpty()) return this
        // Incoming names replace existing ones; other names are kept.
        return copy(projectNames = projectNames + meaningful)
    }

    // The value at [to] wins over the one at [from]; both keys collapse onto [to].
    private fun <V> moveMapKey(
        map: Map<String, V>, from: String, to: String
    ): Map<String, V> {
        // E.g. {a:1,b:2} moving a onto b gives {b:2}, and {a:1} gives {b:1}; absent in both,
        // neither key remains.
        val v = map[to] ?: map[from]
        return ((map - to) - from) + (if (v != null) mapOf(to to v) else emptyMap())
    }

    // The value at [to] wins over the one at [from]; both keys collapse onto [to].
    private fun <V> copyMapKey(
        map: Map<String, V>, to: String, from: String
    ): Map<String, V> {
        val v = map[to] ?: map[from]
        return ((map - to) - from) + (if (v != null) mapOf(to to v) else emptyMap())
    }
}
