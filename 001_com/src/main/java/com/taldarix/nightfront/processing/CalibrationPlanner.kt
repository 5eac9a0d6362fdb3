package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.collections.eachCount

/**
 * Groups gathered sources into [FlatGroup]s, decides a candidate name for each
 * group, flags health problems, and suggests a pre-calibration master for each
 * flat group.
 *
 * Pure and deterministic given its inputs: the same inputs always yield the same plan.
 */
object CalibrationPlanner {

    // Calibration-frame kinds that build a master, in processing order. Everything
    // else is carried in `others`.
    private val CALIBRATION_KINDS = listOf(
        FlatKind.BIAS, FlatKind.DARK, FlatKind.DARKFLAT, FlatKind.FLAT
    )

    /**
     * Plan the groups from the gathered [files].
     *
     * @param files all sources gathered for the session, already classified.
     * @param masters rig's resolved masters, used to suggest pre-calibration.
     * @param siteZone site time zone for night computation.
     * @param thresholds minimum/recommended sub counts.
     * @param matchExposure whether flat sub-groups pair by exposure.
     * @param masterPaths recorded master choices by [GroupKey.masterKey]; an entry
     *   still among [masters] overrides the suggestion.
     * @param format output format, used for candidate names and master ordering.
     * @param extraPaths archived masters; a name clash with one blocks a rebuild.
     */
    fun plan(
        files: List<FlatFile>,
        masters: List<ResolvedMaster>,
        siteZone: ZoneId,
        thresholds: FrameThresholds = FrameThresholds(),
        matchExposure: Boolean = true,
        masterPaths: Map<String, Path> = emptyMap(),
        format: MasterFormat = MasterFormat.XISF,
        extraPaths: List<Path> = emptyList(),
    ): GroupingPlan {
        // Dedup: the same physical file may arrive more than once.
        // The first occurrence, in list order, wins.
        val seen = HashSet<Path>()
        // Paths are compared absolute and normalized, so a relative path and a path with "./" or
        // ".." that reach the same file collapse to one entry.
        val distinct = files.filter { seen.add(it.path.toAbsolutePath().normalize()) }
        // Taken from the deduplicated list, so repeated non-calibration files are dropped too.
        val others = distinct.filter { it.kind !in CALIBRATION_KINDS }

        // Candidate names taken so far, so every group gets a unique one.
        val takenNames = LinkedHashSet<String>()
        val groups = mutableListOf<FlatGroup>()

        // Kinds are walked in CALIBRATION_KINDS order and share takenNames, so bias groups claim
        // their candidate names before darks, darkflats and flats.
        for (kind in CALIBRATION_KINDS) {
            val kindFiles = distinct.filter { it.kind == kind }
            if (kindFiles.isEmpty()) continue

            // Only FLATs are sub-grouped by exposure and night. Groups keep first-seen order.
            val grouped: List<Pair<GroupKey, List<FlatFile>>> = if (kind == FlatKind.FLAT) {
                groupFlatsByKey(kindFiles, siteZone, matchExposure)
            } else {
                // groupBy keeps keys in first-seen order. For BIAS the key has no exposure, so
                // biases of any exposure with otherwise equal settings share one group.
                kindFiles.groupBy { keyFor(kind, it) }.map { it.key to it.value }
            }

            for ((key, groupFiles) in grouped) {
                val preCal = if (kind == FlatKind.FLAT) {
                    // Only flat groups get a pre-calibration suggestion. Other kinds get the
                    // shared empty one.
                    preCalibrationFor(key, groupFiles, masters, masterPaths, format)
                } else {
                    PreCalibration.empty()
                }
                groups += buildGroup(
                    kind = kind,
                    key = key,
                    files = groupFiles,
                    thresholds = thresholds,
                    preCal = preCal,
                    siteZone = siteZone,
                    takenNames = takenNames,
                    masters = masters,
                    format = format,
                    extraPaths = extraPaths,
                )
            }
        }

        return GroupingPlan(groups, others)
    }

    // --- Grouping keys ---------------------------------------------------

    private fun keyFor(kind: FlatKind, file: FlatFile): GroupKey = keyFor(file, withExposure = kind != FlatKind.BIAS)

    /** Group key for non-flat frames; bias frames leave the exposure out. */
    private fun keyFor(file: FlatFile, withExposure: Boolean): GroupKey = GroupKey(
        file.camera,
        file.binning,
        FrameValues.normalizeGain(file.gain),
        FrameValues.offsetOf(file),
        if (withExposure) FrameValues.binned(file.exposureTime) else null,
        FrameValues.filterOf(file),
        null,
        null,
        null,
    )

    /** FLAT key: camera + binning + gain + filter + temperature + exposure bin + night. */
    private fun flatKey(file: FlatFile, exposureBin: Double?, siteZone: ZoneId): GroupKey = GroupKey(
        file.camera,
        file.binning,
        FrameValues.normalizeGain(file.gain),
        null,
        null,
        FrameValues.filterOf(file),
        FrameValues.binned(file.temperature),
        exposureBin,
        nightOf(file.captureTime, siteZone),
    )

    /**
     * Night = date of the local evening the [instant] belongs to (site-local 12:00
     * boundary). Null when no timestamp.
     */
    fun nightOf(instant: Instant?, siteZone: ZoneId): LocalDate? {
        instant ?: return null
        val local = instant.atZone(siteZone)
        // Hours before local noon count toward the previous evening: 03:00 on the 5th gives night
        // the 4th, and 18:00 on the 5th gives the 5th.
        return if (local.hour < 12) local.toLocalDate().minusDays(1) else local.toLocalDate()
    }

    /**
     * Group FLATs. When [matchExposure] is on, the exposure joins the key and "near"
     * values group together using the existing tolerance. Files are processed in
     * capture-time order so the first observed exposure becomes the representative of
     * its sub-group. Off → exposure leaves the key.
     */
    private fun groupFlatsByKey(
        files: List<FlatFile>,
        siteZone: ZoneId,
        matchExposure: Boolean,
    ): List<Pair<GroupKey, List<FlatFile>>> {
        // Representative exposure per sub-group, discovered in capture-time order.
        val reps = mutableListOf<Double>()
        // Files without a capture time sort as EPOCH, so they come first. The path tie-break keeps
        // the order, and so the representatives, the same on every run.
        val sorted = files.sortedWith(compareBy<FlatFile> { it.captureTime ?: Instant.EPOCH }.thenBy { it.path.toString() })
        val byKey = sorted.groupBy { file ->
            val exp = file.exposure
            // Without exposure matching, or when the file reports no exposure, the exposure bin is
            // null, so such files group on the other fields alone.
            val bin = if (!matchExposure || exp == null) {
                null
            } else {
                // An exposure is checked only against earlier representatives, never against other
                // members. The first one within tolerance becomes the bin. Otherwise the exposure
                // starts a new sub-group as its own representative.
                reps.firstOrNull { FrameValues.withinTolerance(it, exp) } ?: exp.also { reps += it }
            }
            flatKey(file, bin, siteZone)
        }
        return byKey.map { it.key to it.value }
    }

    // --- Pre-calibration suggestion --------------------------------------

    /**
     * Suggested pre-calibration for a flat group. A recorded choice that is still among
     * [masters] wins; one that no longer is falls back to the rules below and is noted.
     * Otherwise the priority is: a **darkflat** matching the flats' single exposure →
     * **bias** → none.
     */
    private fun preCalibrationFor(
        key: GroupKey,
        files: List<FlatFile>,
        masters: List<ResolvedMaster>,
        masterPaths: Map<String, Path> = emptyMap(),
        format: MasterFormat = MasterFormat.XISF,
    ): PreCalibration {
        // The group's most common offset; the exposure is left open for the darkflat check.
        val offset = mostCommonOffset(files)
        val spec = MasterSpec(
            key.camera,
            key.binning,
            key.gain,
            key.filter,
            offset,
            null,
            key.temperature,
            key.night,
        )

        // A recorded choice wins while it is still among the masters; otherwise note it
        // and fall back to the rules.
        masterPaths[key.masterKey(FlatKind.FLAT)]?.let { recorded ->
            val abs = recorded.toAbsolutePath().normalize()
            // Compared as absolute normalized paths, like the dedup in plan.
            val chosen = masters.firstOrNull { it.header.path.toAbsolutePath().normalize() == abs }
            if (chosen != null) return PreCalibration(chosen, byHand = true, notes = matchNotes(spec, files, chosen))
            // masterPaths is left out, so the fallback goes straight to the rules and cannot loop.
            // Its byHand is false, and the appended note reaches the group through the non-hand
            // branch.
            val fallback = preCalibrationFor(key, files, masters, format = format)
            return fallback.copy(
                notes = fallback.notes + "the master you chose (${recorded.fileName}) is no longer in this rig — back to the rules"
            )
        }

        // The flats' one reported exposure, for checking a darkflat's exposure.
        val exp: Double? = files.mapNotNull { FrameValues.binned(it.exposureTime) }.distinct().singleOrNull()

        // Priority 1: a darkflat matching the flats' exposure.
        if (exp != null) {
            val darkflatSpec = spec.copy(exposureSec = exp)
            val dfMatches = masters.filter { it.kind == FlatKind.DARKFLAT }
                .map { MasterMatcher.matchDark(darkflatSpec, it) }
                .filterIsInstance<MatchResult.Matched>()
            earliestMaster(dfMatches, format)?.let { return PreCalibration(it, byHand = false, emptyList()) }
        }

        // Priority 2: a matching bias.
        val biasMatches = masters.filter { it.kind == FlatKind.BIAS }
            .map { MasterMatcher.matchBias(spec, it) }
            .filterIsInstance<MatchResult.Matched>()
        // master is null when no bias matches. buildGroup then marks the flat group as poor.
        return PreCalibration(earliestMaster(biasMatches, format), byHand = false, notes = emptyList())
    }

    /** The first matched master in the format's master order. */
    private fun earliestMaster(matches: List<MatchResult.Matched>, format: MasterFormat): ResolvedMaster? {
        // minWithOrNull keeps the first of equally ordered matches, so input order breaks ties.
        return matches.minWithOrNull(compareBy(MasterMatcher.order(format)) { it.master })?.master
    }

    /** Notes explaining why a hand-picked [chosen] master doesn't strictly fit the group. */
    private fun matchNotes(spec: MasterSpec, files: List<FlatFile>, chosen: ResolvedMaster): List<String> {
        // The flats' single reported exposure, for checking a dark/darkflat master's exposure.
        val darkSpec = spec.copy(exposureSec = files.mapNotNull { FrameValues.binned(it.exposureTime) }.distinct().singleOrNull())
        // Dark-type masters are checked with the exposure-aware dark matcher, and anything else
        // with the bias matcher.
        val result = when (chosen.kind) {
            FlatKind.DARKFLAT, FlatKind.DARK -> MasterMatcher.matchDark(darkSpec, chosen)
            else -> MasterMatcher.matchBias(spec, chosen)
        }
        return when (result) {
            is MatchResult.Matched -> emptyList()
            is MatchResult.Unstated -> result.missing.map { "${it.field}: the ${it.source} does not state one" }
            is MatchResult.Conflicting -> result.conflicts.map { "${it.field}: flats ${it.flats}, master ${it.master}" }
        }
    }

    /** The most common offset among [files]; ties go to the lowest offset. */
    private fun mostCommonOffset(files: List<FlatFile>): Int? {
        // Files without an offset are skipped, and if none has one the result is null. Ties are
        // broken by lowest offset: counts {10:2, 20:2, 30:1} give 10.
        return files.mapNotNull { FrameValues.offsetOf(it) }
            .groupingBy { it }
            .eachCount()
            .entries
            .maxWithOrNull(compareBy({ it.value }, { -it.key }))
            ?.key
    }

    // --- Group construction & health -------------------------------------

    private fun buildGroup(
        kind: FlatKind,
        key: GroupKey,
        files: List<FlatFile>,
        thresholds: FrameThresholds,
        preCal: PreCalibration,
        siteZone: ZoneId,
        takenNames: MutableSet<String>,
        masters: List<ResolvedMaster>,
        format: MasterFormat,
        extraPaths: List<Path>,
    ): FlatGroup {
        val preMaster = preCal.master
        val notes = ArrayList<String>()
        // Built with an empty taken set, so this is the unsuffixed name and clashes are checked
        // against it whatever names earlier groups took.
        val baseName = CandidateNames.name(kind, key, files, siteZone, emptySet(), format)
        // The extension is stripped before hashing, so the same stem in a different format still
        // counts as a clash.
        val targetHash = PathHashes.hash(baseName.stripExtension())
        // A library master or an archived file already bearing this group's name blocks a rebuild.
        val libMaster = masters.firstOrNull {
            it.location == FrameLocation.LIBRARY &&
                PathHashes.hash(it.header.path.fileName.toString().stripExtension()) == targetHash
        }
        val archivedAtTarget = extraPaths.firstOrNull { PathHashes.hash(it.fileName.toString().stripExtension()) == targetHash }
        // Only the first reason applies, in this priority order. The recommended-count note is
        // added only when the group is not poor.
        val poorReason = when {
            libMaster != null -> "already in the library as ${libMaster.header.path.fileName} — remove it there to rebuild"
            archivedAtTarget != null -> "archived as ${archivedAtTarget.fileName} — Restore it instead (Library › Archived masters)"
            files.size < thresholds.min -> "only ${files.size} sub${if (files.size == 1) "" else "s"}; at least ${thresholds.min} needed"
            kind == FlatKind.FLAT && preMaster == null -> "no master bias for these flats — build the bias first"
            else -> {
                if (files.size < thresholds.recommended) {
                    notes += "only ${files.size} subs; recommend at least ${thresholds.recommended} for a good master"
                }
                null
            }
        }

        // Hand-picked remarks are folded into one note after the poor check. They never make the
        // group poor.
        if (preCal.byHand && preMaster != null) notes += "pre-calibration master chosen by hand" +
            (if (preCal.notes.isEmpty()) "" else " — " + preCal.notes.joinToString("; "))
        // For rule-based suggestions this carries the note that a recorded choice was no longer in
        // the rig.
        if (!preCal.byHand) notes += preCal.notes // notes from the rules, when nothing was picked by hand
        // The final name is made unique against names already taken and is then reserved for later
        // groups.
        val name = CandidateNames.name(kind, key, files, siteZone, takenNames, format)
        takenNames += name
        return FlatGroup(
            kind = kind,
            key = key,
            files = files,
            candidateName = name,
            suggestedPreCalibration = preMaster,
            notes = notes,
            poorReason = poorReason,
        )
    }

    /**
     * With no dot the whole string is kept: "a.b.xisf" gives "a.b", and "bias" stays "bias".
     */
    private fun String.stripExtension(): String = substringBeforeLast('.', this)
}
