package com.taldarix.nightfront.processing

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/**
 * Plans moving rejected flats into a rig's ignored folder, describes the plan for confirmation,
 * and carries out the moves once confirmed.
 */
object RejectedFlatPlanner {

    /** A serving rig as the planner sees it: the folders it scans, and the folder names it ignores. */
    data class ServingRig(
        val label: String,
        val scanRoots: List<Path>,
        val ignoredFolderNames: List<String>,
    )

    /** Where one rejected flat is going. */
    data class Move(
        val source: Path,
        val destination: Path,
    )

    /** One consequence of the moves for the planned groups, phrased for the confirmation. */
    sealed interface Finding {
        val message: String

        /** A group that survives under another name. */
        data class Renamed(
            val from: String,
            val to: String,
        ) : Finding {
            override val message: String get() = "$from would be renamed $to"
        }

        /** Groups whose surviving flats end up in one group. */
        data class Merged(
            val from: List<String>,
            val into: String,
        ) : Finding {
            override val message: String get() = "${from.joinToString(" and ")} would merge into one group, $into"
        }

        /** One group whose surviving flats end up in several groups. */
        data class Split(
            val from: String,
            val into: List<String>,
        ) : Finding {
            override val message: String get() = "$from would split into ${into.joinToString(" and ")}"
        }

        /** A group with no flat left. */
        data class NoLongerPlanned(
            val name: String,
        ) : Finding {
            override val message: String get() = "$name would no longer be planned — every flat in it is rejected"
        }

        /** A group this rejection pushes below [FrameThresholds.minFrames]. */
        data class WillNotBuild(
            val name: String,
            val before: Int,
            val after: Int,
            val minFrames: Int,
        ) : Finding {
            override val message: String
                get() = "$name would keep only $after of its $before flats — at least $minFrames are needed, so it will not build"
        }

        /** A group this rejection pushes below [FrameThresholds.warnBelowFrames] that still builds. */
        data class BelowRecommended(
            val name: String,
            val before: Int,
            val after: Int,
            val warnBelowFrames: Int,
        ) : Finding {
            override val message: String
                get() = "$name would keep only $after of its $before flats — it still builds, but at least $warnBelowFrames are recommended for a good master"
        }

        /** A flat group whose hand-chosen pre-calibration master key matches no flat group after the moves. */
        data class HandPickOrphaned(
            val group: String,
            val becomes: List<String>,
        ) : Finding {
            /**
             * When becomes is empty, the message names no new group.
             */
            override val message: String
                get() =
                    "the pre-calibration master you chose for $group would no longer apply" +
                        (if (becomes.isEmpty()) "" else " to ${becomes.joinToString(" and ")}") +
                        " — it falls back to the rules until you choose it again"
        }
    }

    private fun Path.toNormalizedAbsolute(): Path = toAbsolutePath().normalize()

    /**
     * The ignored folder to move one rejected flat into, shared by every rig that scans it, or the
     * reason there is none.
     */
    fun resolveIgnoredFolder(
        path: Path,
        rigs: List<ServingRig>,
    ): FolderChoice {
        // Roots and path are both made absolute and normalized, so relative or ".." spellings
        // still match. Path.startsWith compares whole name elements, so /subs/night10 is not
        // inside a root /subs/night1.
        val normalized = path.toNormalizedAbsolute()
        val serving =
            rigs.filter { rig ->
                rig.scanRoots.any { root -> normalized.startsWith(root.toNormalizedAbsolute()) }
            }
        // Used only in the refusal messages; a path with no parent is named as itself.
        val parent = path.parent ?: path
        if (serving.isEmpty()) {
            return FolderChoice.Refused(
                "$parent is not inside any serving rig's scanned folders, so NightFront cannot " +
                    "tell which ignored folder would hide a rejected flat there — scan for subs again, then blink",
            )
        }
        // Names every serving rig ignores, compared without case; the first rig's spelling and order win.
        val common =
            serving.drop(1).fold(cleanedIgnoredNames(serving.first()).map { it.lowercase() }.toSet()) { names, rig ->
                names.intersect(cleanedIgnoredNames(rig).map { it.lowercase() }.toSet())
            }
        // The common set is lowercase, but the chosen name keeps the first serving rig's spelling
        // and takes the first match in its list order.
        val named = cleanedIgnoredNames(serving.first()).firstOrNull { it.lowercase() in common }
        if (named != null) return FolderChoice.Chosen(named)
        // With one serving rig the common set is just that rig's cleaned names, so an empty result
        // means it states none.
        if (serving.size == 1) {
            return FolderChoice.Refused(
                "this rig states no ignored folder name, so a rejected frame would still be " +
                    "scanned — set one in Processing › Settings › Rig first",
            )
        }
        return FolderChoice.Refused(
            "the rigs scanning $parent share no ignored folder name (${serving.joinToString("; ") { describeRig(it) }}), " +
                "so a rejected frame would still be scanned by one of them — " +
                "give them a name in common in Processing › Settings › Rig first",
        )
    }

    /** The first refusal across the given flat paths, or `null` when the whole set can move. */
    fun firstRefusalReason(
        paths: List<Path>,
        rigs: List<ServingRig>,
    ): String? = paths.firstNotNullOfOrNull { (resolveIgnoredFolder(it, rigs) as? FolderChoice.Refused)?.reason }

    /**
     * Turns the decisions into moves and findings, or refuses the whole run when any rejected flat
     * cannot be moved. Frames without a decision count as accepted.
     */
    fun planMoves(
        decidedFrames: List<FrameHeader>,
        decisions: Map<Path, FlatDecisions.Decision>,
        rigs: List<ServingRig>,
        allFrames: List<FrameHeader>,
        group: (List<FrameHeader>) -> GroupingPlan,
        alreadyIgnoredKeys: Set<String> = emptySet(),
        thresholds: FrameThresholds = FrameThresholds(),
    ): CommitOutcome {
        // Keys are normalized the same way as frame paths below, so a decision matches its frame
        // however either path was spelled.
        val byPath = decisions.mapKeys { (path, _) -> path.toNormalizedAbsolute() }
        var accepted = 0
        // Duplicate frames are dropped first, so a file listed twice is counted or moved once. The
        // `return`s inside this inline flatMap leave planMoves itself, so one unmovable rejected
        // flat refuses the whole run.
        val built =
            decidedFrames.distinctBy { it.path.toNormalizedAbsolute() }.flatMap { frame ->
                when (byPath[frame.path.toNormalizedAbsolute()] ?: FlatDecisions.Decision.ACCEPTED) {
                    FlatDecisions.Decision.ACCEPTED -> {
                        // Counts frames with no decision too, since they default to ACCEPTED.
                        accepted += 1
                        emptyList()
                    }

                    FlatDecisions.Decision.REJECTED -> {
                        // A root path has no file name and cannot be moved.
                        val name = frame.path.fileName ?: return CommitOutcome.Refused("${frame.path} has no file name")
                        val folder = frame.path.parent ?: return CommitOutcome.Refused("${frame.path} has no folder")
                        when (val choice = resolveIgnoredFolder(frame.path, rigs)) {
                            is FolderChoice.Refused -> return CommitOutcome.Refused(choice.reason)
                            is FolderChoice.Chosen ->
                                listOf(
                                    Move(frame.path, folder.resolve(choice.name).resolve(name)),
                                )
                        }
                    }
                }
            }
        // A plan with no moves changes no group, so it has no findings.
        val rejectedSorted = built.sortedBy { it.source.toString() }
        // Moves are sorted by source text so the plan and the confirmation come out in a stable
        // order. The set is normalized to match the filter in deriveFindings.
        val rejectedPaths = rejectedSorted.mapTo(HashSet()) { it.source.toNormalizedAbsolute() }
        val findings =
            if (built.isEmpty()) {
                emptyList()
            } else {
                deriveFindings(allFrames, rejectedPaths, group, alreadyIgnoredKeys, thresholds)
            }
        return CommitOutcome.Commit(rejectedSorted, accepted, findings)
    }

    /**
     * Compares the groups planned from [allFrames] with the groups planned once the [moved] files
     * are left out.
     */
    private fun deriveFindings(
        allFrames: List<FrameHeader>,
        moved: Set<Path>,
        group: (List<FrameHeader>) -> GroupingPlan,
        ignoredNames: Set<String>,
        thresholds: FrameThresholds,
    ): List<Finding> {
        // Grouping runs twice: once on every frame, and once on the frames left after the moves.
        val before = group(allFrames)
        val after = group(allFrames.filter { it.path.toNormalizedAbsolute() !in moved })
        // If a path appeared in two groups, the last group wins.
        val afterOf = after.groups.flatMap { g -> g.frames.map { it.path.toNormalizedAbsolute() to g } }.toMap()
        val beforeOf = before.groups.flatMap { g -> g.frames.map { it.path.toNormalizedAbsolute() to g } }.toMap()

        // The groups a group's flats land in after the moves.
        fun afterGroupsOf(g: FlatGroup): List<FlatGroup> =
            g.frames.mapNotNull { afterOf[it.path.toNormalizedAbsolute()] }.distinct()

        // The groups a group's flats came from before the moves.
        fun beforeGroupsOf(g: FlatGroup): List<FlatGroup> =
            g.frames.mapNotNull { beforeOf[it.path.toNormalizedAbsolute()] }.distinct()

        val findings = mutableListOf<Finding>()
        val merged = mutableSetOf<FlatGroup>()
        for (b in before.groups) {
            val afters = afterGroupsOf(b)
            when {
                // None of this group's flats belongs to any group after the moves.
                afters.isEmpty() -> findings += Finding.NoLongerPlanned(b.name)
                afters.size > 1 -> findings += Finding.Split(b.name, afters.map { it.name })
                else -> {
                    val target = afters.single()
                    val back = beforeGroupsOf(target)
                    // A group that maps one-to-one onto its target is only reported when its name
                    // changes. Several source groups sharing one target are a merge, not several
                    // renames.
                    if (back.size > 1) {
                        // A merge is reported once per resulting group.
                        if (merged.add(target)) {
                            findings += Finding.Merged(back.map { it.name }, target.name)
                        }
                    } else if (target.name != b.name) {
                        findings += Finding.Renamed(b.name, target.name)
                    }
                }
            }
        }
        // Size drops, measured against the largest group the surviving flats came from.
        for (g in after.groups) {
            // A group none of whose flats were in any earlier group has nothing to compare against
            // and is skipped. If groups of 12 and 8 merge and 9 flats survive, 9 is compared
            // against 12.
            val sizeBefore = beforeGroupsOf(g).maxOfOrNull { it.frames.size } ?: continue
            val sizeAfter = g.frames.size
            // Only crossings are reported, and WillNotBuild is checked first, so a group never
            // gets both findings. With minFrames 5 and warnBelowFrames 15: 20→4 gives
            // WillNotBuild, 20→10 gives BelowRecommended, and 4→2 gives nothing.
            when {
                sizeBefore >= thresholds.minFrames && sizeAfter < thresholds.minFrames ->
                    findings +=
                        Finding.WillNotBuild(
                            g.name,
                            sizeBefore,
                            sizeAfter,
                            thresholds.minFrames,
                        )

                sizeBefore >= thresholds.warnBelowFrames && sizeAfter < thresholds.warnBelowFrames ->
                    findings +=
                        Finding.BelowRecommended(
                            g.name,
                            sizeBefore,
                            sizeAfter,
                            thresholds.warnBelowFrames,
                        )
            }
        }
        // The keys of the flat groups that still exist after the moves.
        val flatKeysAfter =
            after.groups.filter { it.type == FrameType.FLAT }.map { it.header.keyFor(it.type) }.toSet()
        for (b in before.groups) {
            if (b.type == FrameType.FLAT) {
                val key = b.header.keyFor(b.type)
                if (key in ignoredNames && key !in flatKeysAfter) {
                    val afters = afterGroupsOf(b)
                    // A group with no surviving flats was already reported as NoLongerPlanned, so
                    // this never adds an orphan with an empty becomes list.
                    if (afters.isNotEmpty()) {
                        findings += Finding.HandPickOrphaned(b.name, afters.map { it.name })
                    }
                }
            }
        }
        return findings
    }

    /**
     * Moves every planned flat and records each in the blink file of the folder it landed in. A flat
     * that is gone is reported as vanished; a flat that could not be moved stays where it is.
     */
    fun applyMoves(
        commit: CommitOutcome.Commit,
        now: Instant = Instant.now(),
        copyOptions: CopyOptions = CopyOptions(),
    ): Result {
        val rejected = mutableListOf<Path>()
        val away = mutableListOf<Path>()
        val lost = mutableListOf<Path>()
        val failed = mutableListOf<String>()
        // One timestamp is shared by every blink record written in this run.
        val timestamp = BlinkLog.BlinkWriter.stamp(now)
        for (move in commit.moves) {
            // A source that is already gone is not attempted. It is reported as vanished, not as a
            // failure.
            if (!Files.exists(move.source)) {
                lost.add(move.source)
                continue
            }
            val destination =
                try {
                    // The path this returns, not move.destination, is what gets recorded and
                    // written to the blink file.
                    FlatMover.move(move.source, move.destination, copyOptions)
                } catch (thrown: Exception) {
                    failed +=
                        "${move.source.fileName}: could not be moved into ${move.destination.parent?.fileName}" +
                        "${File.separator} (${thrown.message ?: thrown::class.simpleName}) — it was left where it " +
                        "is, and will be integrated"
                    // A failed move appears in neither rejected nor movedFrom.
                    continue
                }
            // The flat is recorded as moved before its blink record is written, so a record that
            // fails still leaves it counted as rejected.
            rejected += destination
            away.add(move.source)
            val folder = destination.parent
            if (folder == null) {
                failed += "${destination.fileName}: rejected, but its folder could not be named, so no blink record was written"
                continue
            }
            // write returns a message on failure or null on success. A failure is reported, but
            // the move is not undone.
            BlinkLog.BlinkWriter
                .write(
                    folder,
                    BlinkRejection(
                        destination.fileName.toString(),
                        timestamp,
                    ),
                )?.let(failed::add)
        }
        return Result(rejected, lost, failed, away)
    }

    /** Suspending form of [applyMoves]; [runAfterConfirmation] runs the move work. */
    suspend fun applyMovesInCoroutine(
        commit: CommitOutcome.Commit,
        now: Instant = Instant.now(),
        copyOptions: CopyOptions = CopyOptions(),
        runAfterConfirmation: suspend (suspend () -> Result) -> Result,
    ): Result = runAfterConfirmation { applyMoves(commit, now, copyOptions) }

    /** The lines the confirmation shows, one per sentence. */
    fun describeCommit(commit: CommitOutcome.Commit): List<String> {
        val lines = mutableListOf<String>()
        lines +=
            if (commit.moves.isEmpty()) {
                "0 rejected flats move"
            } else {
                val byFolder = LinkedHashMap<String, Int>()
                commit.moves.forEach { move ->
                    val folder = move.destination.parent?.let { "$it${File.separator}" } ?: move.destination.toString()
                    // LinkedHashMap keeps folders in first-seen order, which follows the sorted
                    // sources.
                    byFolder[folder] = (byFolder[folder] ?: 0) + 1
                }
                val destination =
                    if (byFolder.size == 1) {
                        byFolder.keys.first()
                    } else {
                        // For example: "a/ignored/  ×3   ·   b/ignored/  ×1".
                        byFolder.entries.joinToString("   ·   ") { (folder, count) -> "$folder  ×$count" }
                    }
                "${commit.moves.size} rejected ${flatNoun(commit.moves.size)} " +
                    "${if (commit.moves.size == 1) "moves" else "move"}  →  $destination"
            }
        lines +=
            if (commit.accepted == 0) {
                "0 accepted flats"
            } else {
                "${commit.accepted} accepted ${flatNoun(commit.accepted)} " +
                    "${if (commit.accepted == 1) "stays" else "stay"} where " +
                    "${if (commit.accepted == 1) "it is" else "they are"} and WILL be integrated"
            }
        lines += commit.findings.map { it.message }
        lines +=
            "Moves ${commit.moves.size} ${if (commit.moves.size == 1) "file" else "files"}, " +
            "then re-plans the masters. Nothing is deleted."
        return lines
    }

    private fun flatNoun(count: Int): String = if (count == 1) "flat" else "flats"

    /** A rig's ignored folder names, trimmed, without blank ones. */
    private fun cleanedIgnoredNames(rig: ServingRig): List<String> =
        rig.ignoredFolderNames.map { it.trim() }.filter { it.isNotEmpty() }

    private fun describeRig(rig: ServingRig): CharSequence {
        val names = cleanedIgnoredNames(rig)
        return "${rig.label} " + (if (names.isEmpty()) "states none" else "ignores " + names.joinToString(", "))
    }

    /** The ignored folder a rejected flat moves into, or why none can be chosen. */
    sealed interface FolderChoice {
        data class Chosen(
            val name: String,
        ) : FolderChoice

        data class Refused(
            val reason: String,
        ) : FolderChoice
    }

    sealed interface CommitOutcome {
        data class Commit(
            val moves: List<Move>,
            val accepted: Int,
            val findings: List<Finding>,
        ) : CommitOutcome {
            /**
             * True whenever there are no moves, even if some flats were accepted.
             */
            val nothingToBlink: Boolean get() = moves.isEmpty()
        }

        data class Refused(
            val reason: String,
        ) : CommitOutcome
    }

    /** What [applyMoves] did: where rejected flats landed, which were gone, what failed, and where moved flats came from. */
    data class Result(
        val rejected: List<Path>,
        val vanished: List<Path>,
        val failures: List<String>,
        val movedFrom: List<Path>,
    )
}
