package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.chrono.ChronoLocalDate
import java.util.Locale

/**
 * Planner that groups lights into numbered sessions by the flat sets they use and
 * lays out the moves, copies and cleanups that get the archive there. It only
 * builds a [Plan]; nothing on disk is changed here.
 */
object CalibrationPlanner2 {

    // ── Rules constants ─────────────────────────────────────────────────────

    private val flatsDatePattern: Regex = Regex("""^Flats_(\d{4}-\d{2}-\d{2})""")

    /** Calibration folders that hold master frames. */
    private val masterFolderNames: Set<String> = setOf(
        "MasterBias",
        "MasterDark",
        "MasterDarkFlat",
        "MasterFlat",
    )

    private val lightsSessionPattern: Regex = Regex("""^Lights_Session_(\d+)$""", RegexOption.IGNORE_CASE)
    private val flatsSessionPattern: Regex = Regex("""^Flats_Session_(\d+)$""", RegexOption.IGNORE_CASE)

    /** Light capture folders such as `Lights_…` or `LIGHTS - …`. */
    private val lightsFolderPattern: Regex = Regex("""^LIGHTS?[_ -].*""", RegexOption.IGNORE_CASE)

    // ── Plan model ──────────────────────────────────────────────────────────

    /** One light, already bundled with its calibration flats. */
    data class LightInput(
        val path: Path,
        val night: LocalDate?,
        val flats: List<FlatRef>,
        /** Object the light belongs to, if known. */
        val objectName: String? = null,
        /** Name of the flat set; when null the first flat's file name stands for it. */
        val flatSet: String? = null,
        /** True for a light that still sits in the inbox. */
        val isInbox: Boolean = false,
    )

    /** One flat file and the key it groups under. */
    data class FlatRef(val path: Path, val key: String)

    /** An existing master copy, paired with the identity of the master it came from. */
    data class ExistingCopy(val path: Path, val identity: MasterIdentity)

    /** What makes two master frames interchangeable; compared as a whole. */
    data class MasterIdentity(
        private val kind: FrameKind,
        private val gain: Int?,
        private val offset: Int?,
        private val readoutModeName: String?,
        private val tempC: Int?,
        private val exposureSec: Double?,
        private val binning: String?,
    )

    /**
     * Inputs for superseding existing master copies: identities of the incoming
     * masters, the existing copies with their identities, and paths that must never
     * be removed.
     */
    data class SupersedeInput(
        val incoming: Map<Path, MasterIdentity> = emptyMap(),
        val existing: List<ExistingCopy> = emptyList(),
        val protectedPaths: Set<Path> = emptySet(),
    ) {
        companion object { private val EMPTY: SupersedeInput = SupersedeInput() }
    }

    /** A planned file move. */
    data class Move(val from: Path, val to: Path)

    /** A planned file copy. */
    data class Copy(val from: Path, val to: Path)

    /** One planned output session. */
    data class Session(
        val number: Int,
        private val flatSets: List<String>,
        val nights: List<LocalDate?>,
        val flatNames: Set<String>,
        /** Flat files this session needs under `Calibration\Flats_Session_N\`. */
        val flats: List<Path>,
        /** Lights that join this session (existing + planned moves). */
        val lights: List<Path>,
        /** `Lights_Session_N\` folders the lights end up in. */
        private val lightsFolders: Set<Path>,
        /** True when no light already sat in a session folder with this number. */
        val isNew: Boolean,
        /** `Flats_Session_N\` file names this session's flat set no longer uses. */
        val staleFlatCopies: Set<String>,
    ) {
        /** The session's flat sets by display name, "+"-joined. */
        fun describeFlatSets(): String =
            flatSets.joinToString(" + ") { FrameArchive.displayName(it) }

        /** Number of [lights] that [plan] actually moves. */
        fun countMatchedLights(plan: Plan): Int {
            // Lights already in their session folder have no move, so they are not counted.
            val inbound = plan.moves.mapTo(HashSet()) { it.from }
            return lights.count { it in inbound }
        }
    }

    /** The dry-run plan. */
    data class Plan(
        val sessions: List<Session>,
        val moves: List<Move>,
        val rejectedMoves: List<Move>,
        val copies: List<Copy>,
        val notes: List<String>,
        /** Folders emptied by the moves, deepest first. */
        val cleanupDirs: List<Path>,
        /** `Flats_Session_N\` folders whole that no session claims any more. */
        val obsoleteFlatFolders: List<Path>,
        /** Individual stale flat copies inside kept folders. */
        val obsoleteFlatFiles: List<Path>,
        /** Existing master copies with the same identity as a master being copied in. */
        val supersededCopies: List<Path>,
        /** Inbox lights this plan moves. */
        val inboxSources: Set<Path>,
    ) {
        /**
         * Sessions, notes and cleanupDirs do not count. Cleanup folders only arise alongside
         * moves.
         */
        val isNoOp: Boolean
            get() = moves.isEmpty() && rejectedMoves.isEmpty() && copies.isEmpty() &&
                obsoleteFlatFolders.isEmpty() && obsoleteFlatFiles.isEmpty() && supersededCopies.isEmpty()
    }

    // Lights that share one flat set, with the flats they use.
    private class ObjectGroup(val objectName: String) {
        val lights: MutableList<LightInput> = mutableListOf()

        /** flat path → its ref; LinkedHashMap keeps output order stable. */
        val flatsByPath: LinkedHashMap<Path, FlatRef> = linkedMapOf()

        /** The date in the flat set's name, when it carries one. */
        val night: LocalDate? = flatsDatePattern.find(objectName)?.groupValues?.get(1)
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

        val flatKeys: Set<String> get() = flatsByPath.values.map { it.key }.toSet()

        /** Earliest night among the group's lights. */
        val earliestLightNight: LocalDate? get() = lights.mapNotNull { it.night }.minOrNull()
    }

    // ── Destinations ────────────────────────────────────────────────────────

    /**
     * Folder a light belongs in under [root]. Without co-sorting everything stays
     * at [root]; with it, the light keeps its current top-level folder, else goes
     * to a folder named after its object, else stays at [root].
     */
    fun resolveDestination(
        path: Path,
        objectName: String?,
        root: Path,
        coSortEnabled: Boolean,
        coSortTop: String?,
    ): Path {
        if (!coSortEnabled) return root
        // rejectedFolder is passed as coSortTop by the private helpers, so a light inside the
        // rejected folder never keeps it as its destination.
        return topFolderName(path, root, coSortTop)?.let { root.resolve(it) }
            ?: FileNameSanitizer.sanitizeWithFallback(objectName)?.let { root.resolve(it) }
            ?: root
    }

    /**
     * First folder of [path] below [root], unless it is a light capture folder,
     * a `Lights_Session_N` folder or [coSortTop].
     */
    fun topFolderName(path: Path, root: Path, coSortTop: String?): String? {
        val rel = runCatching { root.relativize(path) }.getOrNull() ?: return null
        // A count below 2 means the path sits directly in root, so there is no top folder to keep.
        if (rel.nameCount < 2) return null
        val top = rel.getName(0).toString()
        if (top.matches(lightsFolderPattern)) return null
        if (top.matches(lightsSessionPattern)) return null
        if (coSortTop != null && top.equals(coSortTop, ignoreCase = true)) return null
        return top
    }

    /** True when [path] lies inside a master folder or a `Flats_Session_N` folder of [calibrationRoot]. */
    fun isCalibrationDir(path: Path, calibrationRoot: Path): Boolean {
        // startsWith compares whole path elements. This rules out a sibling such as
        // "CalibrationOld" before relativize is tried.
        if (!path.startsWith(calibrationRoot)) return false
        val rel = runCatching { calibrationRoot.relativize(path) }.getOrNull() ?: return false
        if (rel.nameCount < 2) return false
        val child = rel.getName(0).toString()
        return child in masterFolderNames || child.matches(flatsSessionPattern)
    }

    /** Number of the nearest `Lights_Session_N` folder above [path] inside [coSortDir], or null. */
    fun findSessionNumber(path: Path, coSortDir: Path): Int? {
        var dir: Path? = path.parent
        // The walk stops at coSortDir itself and as soon as it leaves it. A session folder above
        // coSortDir is never found.
        while (dir != null && dir != coSortDir && dir.startsWith(coSortDir)) {
            lightsSessionPattern.matchEntire(dir.fileName.toString())?.let {
                return it.groupValues[1].toInt()
            }
            dir = dir.parent
        }
        return null
    }

    /** `Flats_Session_N` folder name → session number, or null. */
    fun parseFlatSessionNumber(name: String): Int? =
        flatsSessionPattern.matchEntire(name)?.groupValues?.get(1)?.toInt()

    /** Numbers of `Lights_Session_N` folders up to two levels under [topDir]. */
    fun findSessionNumbers(topDir: Path): Set<Int> {
        if (!Files.isDirectory(topDir)) return emptySet()
        return runCatching {
            // A depth of 2 reaches both topDir/Lights_Session_N and topDir/X/Lights_Session_N. Any
            // walk failure yields an empty set.
            Files.walk(topDir, 2).use { stream ->
                stream.filter { it != topDir && Files.isDirectory(it) }
                    .toList()
                    .mapNotNull { dir ->
                        // Only session folders that actually hold image files count.
                        lightsSessionPattern.matchEntire(dir.fileName.toString())
                            ?.groupValues?.get(1)
                            ?.toInt()
                            ?.takeIf { dir.isDirectoryWithImages() }
                    }
                    .toSet()
            }
        }.getOrDefault(emptySet())
    }

    // ── Planning ────────────────────────────────────────────────────────────

    /**
     * Groups [lights] into sessions by flat set and plans the light moves, the flat
     * and master copies, and the folders and stale copies to remove.
     * [reservedSessionNumbers] are never handed to a new session; [coSortOverride]
     * forces co-sorting on or off, otherwise it is on when the lights name more than
     * one object.
     */
    fun buildPlan(
        lightsRoot: Path,
        calibrationRoot: Path,
        lights: List<LightInput>,
        existingFlatCopies: Map<Int, Set<String>>,
        masters: List<Pair<FrameKind, Path>>,
        rejectedLights: List<Path>,
        rejectedFolder: String?,
        reservedSessionNumbers: Set<Int>,
        supersede: SupersedeInput,
        coSortOverride: Boolean?,
        objectNameResolver: (String?) -> String?,
    ): Plan {
        val notes = mutableListOf<String>()
        val moves = mutableListOf<Move>()
        val rejectedMoves = mutableListOf<Move>()
        val copies = mutableListOf<Copy>()
        val cleanupDirs = LinkedHashSet<Path>()
        // Names are normalized first, so "M 31" and "m  31" count as one object. Without an
        // override, co-sorting starts at two distinct objects.
        val coSort = coSortOverride
            ?: (lights.mapNotNull { normalizeObjectName(it.objectName) }.distinct().size > 1)
        val claimed = mutableSetOf<Path>()

        // Lights grouped by flat set; lights without flats are handled apart.
        val groups = LinkedHashMap<String, ObjectGroup>()
        val unmatched = mutableListOf<LightInput>()
        for (light in lights) {
            val key = flatSetKey(light)
            if (key == null) {
                unmatched += light
                continue
            }
            val group = groups.getOrPut(key) { ObjectGroup(key) }
            group.lights += light
            for (flat in light.flats) {
                group.flatsByPath.putIfAbsent(flat.path, flat)
            }
        }

        // Sorts by the date in the flat set's name, then the earliest light night, then the name.
        // A missing date sorts as LocalDate.MAX, so undated groups come last and bucket together
        // at the end.
        val sortedGroups = groups.values.sortedWith(
            compareBy<ObjectGroup> { it.night ?: LocalDate.MAX }
                .thenBy { it.earliestLightNight ?: LocalDate.MAX }
                .thenBy { it.objectName },
        )

        // A group joins the previous bucket while its flat keys don't overlap it.
        val buckets = mutableListOf<MutableList<ObjectGroup>>()
        for (group in sortedGroups) {
            val last = buckets.lastOrNull()
            if (last != null) {
                // A group joins the previous bucket only when its flat keys are disjoint from the
                // union of every key already in that bucket. For example, groups with keys {L, R}
                // and {G, B} share one session, while a following group with {L} starts a new one.
                // Because groups arrive sorted, only neighbours in that order can share a bucket.
                if (last.flatMap { it.flatKeys }.toSet().intersect(group.flatKeys).isEmpty()) {
                    last += group
                    continue
                }
            }
            buckets += mutableListOf(group)
        }

        // Each existing number goes to the bucket most of its lights fall into;
        // a further number for an already numbered bucket is merged into it.
        val existingNumbers = lights.mapNotNull { findSessionNumber(it.path, lightsRoot) }.toSortedSet()
        val numberByBucket = mutableMapOf<Int, Int>()
        val merged = sortedSetOf<Int>()
        // Numbers are visited in ascending order, so the lowest existing number claims a bucket
        // first. A higher number whose majority bucket is already numbered ends up in merged.
        for (number in existingNumbers) {
            val bucketIndices = lights
                .filter { findSessionNumber(it.path, lightsRoot) == number }
                .mapNotNull { findSessionIndex(buckets, it) }
            // When none of the number's lights has a flat set, no bucket is found. The number is
            // then neither kept for a bucket nor merged, but it stays in existingNumbers, so kept
            // and used still hold it.
            if (bucketIndices.isNotEmpty()) {
                // The bucket holding the most of this number's lights wins. On a tie the lower
                // bucket index wins, which keeps the result stable.
                val bucket = bucketIndices.groupingBy { it }.eachCount().entries
                    .sortedWith(compareByDescending<Map.Entry<Int, Int>> { it.value }.thenBy { it.key })
                    .first().key
                if (numberByBucket[bucket] == null) {
                    numberByBucket[bucket] = number
                    continue
                }
                merged += number
            }
        }
        val kept = existingNumbers - merged
        // Merged and reserved numbers count as used, so a new bucket never takes them in this
        // pass. This is what the merged note promises.
        val used = (kept + merged + reservedSessionNumbers).toMutableSet()
        for (index in 0 until buckets.size) {
            if (!numberByBucket.containsKey(index)) {
                // Only buckets with no existing number get one here, the lowest gap from 1. For
                // example, with used {1, 3} the first two new buckets get 2 and then 4.
                numberByBucket[index] = nextFreeNumber(used)
            }
        }

        val sessions = mutableListOf<Session>()
        for ((index, bucket) in buckets.withIndex()) {
            val number = numberByBucket.getValue(index)
            val bucketLights = bucket.flatMap { it.lights }
            for (light in bucketLights) {
                planLightMove(claimed, moves, lightsRoot, objectNameResolver, coSort, rejectedFolder, cleanupDirs, light, number)
            }
            val flats = bucket.flatMap { it.flatsByPath.values }.map { it.path }.distinct()
            val flatNames = flats.map { it.fileName.toString() }.toSet()
            for (flat in flats) {
                copies += Copy(flat, calibrationRoot.resolve("Flats_Session_$number").resolve(flat.fileName))
            }
            sessions += Session(
                number = number,
                flatSets = bucket.map { it.objectName },
                nights = bucketLights.map { it.night }.sortedWith(nullsLast(naturalOrder<ChronoLocalDate>())),
                flatNames = flatNames,
                flats = flats,
                lights = bucketLights.map { it.path },
                lightsFolders = bucketLights.map {
                    sessionFolder(lightsRoot, objectNameResolver, coSort, rejectedFolder, it, number)
                }.toSet(),
                isNew = number !in kept,
                staleFlatCopies = (existingFlatCopies[number] ?: emptySet()) - flatNames,
            )
        }
        // Buckets were numbered in night order. Sorting here lists sessions by number instead.
        sessions.sortBy { it.number }

        // Inbox lights without flats still move, but without a session. Lights without flats
        // outside the inbox are left where they are.
        val (inboxUnmatched, strandedUnmatched) = unmatched.partition { it.isInbox }
        for (light in inboxUnmatched) {
            moves += Move(
                light.path,
                uniquePath(
                    claimed,
                    lightDestination(lightsRoot, objectNameResolver, coSort, rejectedFolder, light),
                    light.path.fileName.toString(),
                ),
            )
        }
        if (strandedUnmatched.isNotEmpty()) {
            notes += "${strandedUnmatched.size} light(s) match no master flat and were left where they are (no session to put them in)"
        }
        if (inboxUnmatched.isNotEmpty()) {
            notes += "${inboxUnmatched.size} light(s) from the inbox match no master flat and move to the lights folder without a session"
        }
        if (merged.isNotEmpty()) {
            notes += "session(s) " + merged.joinToString(", ") +
                " belong with an earlier session (same flat night, or disjoint filters on adjacent flat nights) and are merged into it; number(s) " +
                merged.joinToString(", ") + " are free for the next new session (not reused in this pass)"
        }
        if (reservedSessionNumbers.isNotEmpty()) {
            // A reserved number that no scanned light sits under is reported as unreadable. Its
            // folder is left alone.
            val unreadable = (reservedSessionNumbers - existingNumbers).sorted()
            if (unreadable.isNotEmpty()) {
                notes += "Lights_Session_" + unreadable.joinToString(", ") +
                    " hold files the scan could not read (online-only placeholders?) \u2014 number(s) kept, folder(s) untouched"
            }
        }
        // A Flats_Session_N folder is orphaned when N is not a session number of any light, is not
        // reserved, and was not assigned to a bucket.
        val orphanFlatSessions = (
            existingFlatCopies.keys - existingNumbers - reservedSessionNumbers - numberByBucket.values.toSet()
            ).sorted()
        if (orphanFlatSessions.isNotEmpty()) {
            notes += "Flats_Session_" + orphanFlatSessions.joinToString(", ") +
                " hold copies for a session folder that no longer exists and are removed"
        }
        // Merged numbers lose their whole flats folder, because their lights now use the surviving
        // session's copies.
        val obsoleteFlatFolders = (merged + orphanFlatSessions).map { calibrationRoot.resolve("Flats_Session_$it") }
        val obsoleteFlatFiles = sessions.flatMap { session ->
            session.staleFlatCopies.map { calibrationRoot.resolve("Flats_Session_${session.number}").resolve(it) }
        }
        if (obsoleteFlatFiles.isNotEmpty()) {
            notes += "${obsoleteFlatFiles.size} stale flat copy(ies) in Calibration\\Flats_Session_N\\ no longer used by that session's lights are removed"
        }

        if (rejectedFolder != null) {
            for (rejected in rejectedLights) {
                // An objectName of null means a rejected light keeps its current top folder or
                // stays at the root, and never gets an object folder.
                val target = destinationOf(lightsRoot, coSort, rejectedFolder, rejected, null).resolve(rejectedFolder)
                // A rejected light already in the rejected folder stays put, but its path is still
                // claimed.
                if (rejected.parent == target) {
                    claimed.add(rejected)
                    continue
                }
                rejectedMoves += Move(rejected, uniquePath(claimed, target, rejected.fileName.toString()))
                addAncestorsUnder(lightsRoot, cleanupDirs, rejected)
            }
            if (rejectedMoves.isNotEmpty()) {
                notes += "${rejectedMoves.size} rejected light(s) move out of session/night folders into $rejectedFolder\\"
            }
        }

        val superseded = LinkedHashSet<Path>()
        // distinct drops repeated (kind, path) pairs. Kinds other than the four master kinds are
        // not copied.
        for ((kind, source) in masters.distinct()) {
            val folder = when (kind) {
                FrameKind.BIAS -> "MasterBias"
                FrameKind.DARK -> "MasterDark"
                FrameKind.DARKFLAT -> "MasterDarkFlat"
                FrameKind.FLAT -> "MasterFlat"
                else -> continue
            }
            val target = calibrationRoot.resolve(folder).resolve(source.fileName)
            copies += Copy(source, target)
            // A master with no incoming identity is still copied but supersedes nothing.
            val identity = supersede.incoming[source] ?: continue
            for (existing in supersede.existing) {
                // A copy is superseded only on a full identity match. The copy at the exact target
                // path is excluded because the copy itself overwrites it, and protected paths are
                // never listed.
                if (existing.identity == identity && existing.path != target &&
                    !supersede.protectedPaths.contains(existing.path)
                ) {
                    superseded.add(existing.path)
                }
            }
        }
        if (superseded.isNotEmpty()) {
            notes += "${superseded.size} superseded master copy(ies) removed - a newer master of the same key is being copied in"
        }

        // Sorting deepest first means a child folder is listed before its parent, so a parent can
        // be empty by the time it comes up.
        val sortedCleanupDirs = cleanupDirs.sortedByDescending { it.nameCount }
        val inboxPaths = lights.filter { it.isInbox }.map { it.path }.toSet()
        val supersededCopies = superseded.toList()
        return Plan(
            sessions,
            moves,
            rejectedMoves,
            copies,
            notes,
            sortedCleanupDirs,
            obsoleteFlatFolders,
            obsoleteFlatFiles,
            supersededCopies,
            moves.map { it.from }.filter { it in inboxPaths }.toSet(),
        )
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun Path.isDirectoryWithImages(): Boolean {
        // A walk that fails counts as having no images.
        return runCatching {
            Files.walk(this).use { stream ->
                stream.anyMatch { file -> file.hasImageExtension() }
            }
        }.getOrDefault(false)
    }

    /** Object name trimmed, whitespace collapsed and lower-cased; null when blank. */
    private fun normalizeObjectName(name: String?): String? =
        name?.trim()
            ?.let { Regex("\\s+").replace(it, " ") }
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() }

    private fun destinationOf(
        lightsRoot: Path,
        coSort: Boolean,
        rejectedFolder: String?,
        path: Path,
        objectName: String?,
    ): Path = resolveDestination(path, objectName, lightsRoot, coSort, rejectedFolder)

    /** Destination folder of [light]; an inbox light is judged as if it sat at the top of [lightsRoot]. */
    private fun lightDestination(
        lightsRoot: Path,
        objectNameResolver: (String?) -> String?,
        coSort: Boolean,
        rejectedFolder: String?,
        light: LightInput,
    ): Path {
        // Resolving the inbox light as a direct child of lightsRoot makes topFolderName return
        // null. The light then goes to its object folder or to the root, never to its inbox
        // folder.
        val source = if (light.isInbox) lightsRoot.resolve(light.path.fileName) else light.path
        return destinationOf(lightsRoot, coSort, rejectedFolder, source, objectNameResolver(light.objectName))
    }

    private fun sessionFolder(
        lightsRoot: Path,
        objectNameResolver: (String?) -> String?,
        coSort: Boolean,
        rejectedFolder: String?,
        light: LightInput,
        number: Int,
    ): Path = lightDestination(lightsRoot, objectNameResolver, coSort, rejectedFolder, light)
        .resolve("Lights_Session_$number")

    /** [name] in [dir], or `name_2`, `name_3`, … while that path is already claimed; the result is claimed too. */
    private fun uniquePath(claimed: MutableSet<Path>, dir: Path, name: String): Path {
        var candidate = dir.resolve(name)
        var suffix = 2
        while (candidate in claimed) {
            val dot = name.lastIndexOf('.')
            // The suffix goes before the last dot, so "a.fit" becomes "a_2.fit", then "a_3.fit". A
            // leading dot counts as part of the name, so ".x" becomes ".x_2".
            val renamed = if (dot > 0) "${name.substring(0, dot)}_$suffix${name.substring(dot)}" else "${name}_$suffix"
            candidate = dir.resolve(renamed)
            suffix++
        }
        claimed.add(candidate)
        return candidate
    }

    /** Every folder between [topDir] and [moved]'s parent, for cleanup. */
    private fun addAncestorsUnder(topDir: Path, out: LinkedHashSet<Path>, moved: Path) {
        var dir: Path? = moved.parent
        // Folders between moved and topDir are collected, excluding topDir itself. A path outside
        // topDir adds nothing.
        while (dir != null && dir != topDir && dir.startsWith(topDir)) {
            out.add(dir)
            dir = dir.parent
        }
    }

    /** Plans the move of [light] into its session folder, unless it already sits there. */
    private fun planLightMove(
        claimed: MutableSet<Path>,
        moves: MutableList<Move>,
        lightsRoot: Path,
        objectNameResolver: (String?) -> String?,
        coSort: Boolean,
        rejectedFolder: String?,
        cleanupDirs: LinkedHashSet<Path>,
        light: LightInput,
        number: Int,
    ) {
        val target = sessionFolder(lightsRoot, objectNameResolver, coSort, rejectedFolder, light, number)
        // A light already in its target folder is not moved. Its path is claimed so that a later
        // move into the same folder gets a suffixed name.
        if (light.path.parent == target) {
            claimed.add(light.path)
            return
        }
        moves += Move(light.path, uniquePath(claimed, target, light.path.fileName.toString()))
        addAncestorsUnder(lightsRoot, cleanupDirs, light.path)
    }

    /** The flat set a light groups under, or null when it has no flats. */
    private fun flatSetKey(light: LightInput): String? =
        if (light.flats.isEmpty()) {
            null
        } else {
            // When flatSet is null, the first flat's file name is the key, so lights whose first
            // flat has the same file name share a group.
            light.flatSet ?: light.flats.first().path.fileName.toString()
        }

    /** Index of the bucket holding [light]'s flat set, or null. */
    private fun findSessionIndex(sessions: List<List<ObjectGroup>>, light: LightInput): Int? {
        val key = flatSetKey(light) ?: return null
        // A bucket holds the light when one of its groups' objectName equals the light's flat set
        // key.
        return sessions.indexOfFirst { session -> session.any { it.objectName == key } }
            .takeIf { it >= 0 }
    }

    /** First free number counting up from 1, skipping [used]; it is marked used. */
    private fun nextFreeNumber(used: MutableSet<Int>): Int {
        // Numbering starts at 1, so 0 is never handed out.
        var n = 1
        while (n in used) n++
        used += n
        return n
    }

    /** True when the path is a file whose extension is a supported image format. */
    private fun Path.hasImageExtension(): Boolean {
        // A path that is not a regular file is never an image. A file name without a dot yields an
        // empty extension.
        if (!Files.isRegularFile(this)) return false
        return fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT) in
            ScanConstants.supportedExtensions()
    }
}
