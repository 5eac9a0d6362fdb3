package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.InboxMover.Verdict
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/**
 * Moves the flats Blink rejected into a folder the serving rigs ignore, so the
 * masters are built only from accepted frames. A plan names every move and
 * what the re-plan is predicted to do to the masters (a renamed master,
 * masters that would merge or split, a group that drops out of the plan)
 * before anything is touched. Nothing is ever deleted.
 */
object RejectedFlatMover {

    // region Data ////////////////////////////////////////////////////////////////////////////////

    /**
     * One rig that scans the inbox, with the folders it walks and the folder
     * names it skips while walking them. The label is what a refused plan names.
     */
    data class ServingRig(
        val label: String,
        val scanRoots: List<Path>,
        val ignoredFolderNames: List<String>
    )

    /**
     * Which ignored folder one rejected frame moves into, or why no folder
     * name can be chosen for it.
     */
    sealed interface FolderChoice {
        data class Chosen(val name: String) : FolderChoice
        data class Refused(val reason: String) : FolderChoice
    }

    /** One rejected frame and where it is going. */
    data class Move(val source: Path, val destination: Path)

    /**
     * What moving will do to the masters, predicted by grouping the frames
     * before and after the move.
     */
    sealed interface Finding {
        fun describe(): String

        /** The group keeps its frames but its master gets another name. */
        data class Renamed(val from: String, val to: String) : Finding {
            override fun describe(): String = "$from would be renamed $to"
        }

        /** Two or more masters become one. */
        data class Merged(val from: List<String>, val into: String) : Finding {
            override fun describe(): String =
                from.joinToString(" and ") + " would merge into one group, $into"
        }

        /** One group becomes more than one. */
        data class Split(val from: String, val into: List<String>) : Finding {
            override fun describe(): String =
                "$from would split into " + into.joinToString(" and ")
        }

        /** Every flat of the group is rejected, so it drops out of the plan. */
        data class NoLongerPlanned(val name: String) : Finding {
            override fun describe(): String = "$name would no longer be planned — every flat in it is rejected"
        }

        /** A group that was building drops below the minimum and stops building. */
        data class WillNotBuild(
            val name: String,
            val before: Int,
            val after: Int,
            val minFrames: Int
        ) : Finding {
            override fun describe(): String =
                "$name would keep only $after of its $before flats — " +
                    "at least $minFrames are needed, so it will not build"
        }

        /** A group still builds but drops below the recommended count. */
        data class BelowRecommended(
            val name: String,
            val before: Int,
            val after: Int,
            val warnBelowFrames: Int
        ) : Finding {
            override fun describe(): String =
                "$name would keep only $after of its $before flats — " +
                    "it still builds, but at least $warnBelowFrames are recommended for a good master"
        }

        /**
         * A master the operator chose for a group no longer applies to the
         * groups its frames land in after the move.
         */
        data class HandPickOrphaned(val group: String, val becomes: List<String>) : Finding {
            override fun describe(): String =
                "the pre-calibration master you chose for $group would no longer apply" +
                    (if (becomes.isEmpty()) "" else " to ${becomes.joinToString(" and ")}") +
                    " — it falls back to the rules until you choose it again"
        }
    }

    /** What the drawer does with a plan. */
    sealed interface PlanOutcome {
        /** A refusal, stated in words. */
        data class Refused(val reason: String) : PlanOutcome

        data class Commit(
            val moves: List<Move>,
            val accepted: Int,
            val findings: List<Finding>
        ) : PlanOutcome {
            val empty: Boolean get() = moves.isEmpty()
        }
    }

    /** What executing a plan did. */
    data class Result(
        val rejected: List<Path>,
        val vanished: List<Path>,
        val failures: List<String>,
        val movedFrom: List<Path>
    )

    // endregion ////////////////////////////////////////////////////////////////////////////////////

    // region Planning ////////////////////////////////////////////////////////////////////////////

    /**
     * Plans the moves from the verdicts Blink already reported. Nothing here
     * touches the disk.
     */
    fun planMoves(
        frames: List<FrameHeader>,
        inboxVerdicts: Map<Path, Verdict>,
        rigs: List<ServingRig>,
        /** The frames the re-plan predictions are grouped from. */
        acceptedFrames: List<FrameHeader>,
        masterPlanner: (List<FrameHeader>) -> MasterPlan,
        /** Hand-picked pre-calibration masters, by key. */
        ignoredMasterTargets: Map<String, Path> = emptyMap(),
        /** The configured floors, read so findings agree with the planner. */
        options: MasterPlanOptions = MasterPlanOptions()
    ): PlanOutcome {
        /**
         * Verdict keys are made absolute and normalized so they match the frame paths, which are
         * normalized the same way before lookup.
         */
        val verdicts = inboxVerdicts.mapKeys { (path, _) -> path.absolutize() }

        // One row per physical frame, so the same frame is never planned twice.
        val distinctFrames = frames.distinctBy { it.path.absolutize() }

        val moves = mutableListOf<Move>()
        var accepted = 0
        for (frame in distinctFrames) {
            // A frame without a verdict is treated as accepted.
            val verdict = verdicts[frame.path.absolutize()] ?: Verdict.ACCEPTED
            when (verdict) {
                Verdict.ACCEPTED -> accepted++
                Verdict.REJECTED -> {
                    val fileName = frame.path.fileName
                        ?: return PlanOutcome.Refused("${frame.path} has no file name")
                    val folder = frame.path.parent
                        ?: return PlanOutcome.Refused("${frame.path} has no folder")
                    // The first refused folder choice ends planning, so the refusal names only
                    // that frame's folder.
                    when (val choice = chooseIgnoredFolder(frame.path, rigs)) {
                        is FolderChoice.Refused ->
                            return PlanOutcome.Refused(choice.reason)
                        is FolderChoice.Chosen ->
                            moves += Move(frame.path, folder.resolve(choice.name).resolve(fileName))
                    }
                }
            }
        }

        /**
         * With nothing to move, the planner is never called and no findings are made.
         */
        val findings = if (moves.isEmpty()) {
            emptyList()
        } else {
            findGroupChanges(
                acceptedFrames,
                moves.mapTo(mutableSetOf()) { move -> move.source.absolutize() },
                masterPlanner,
                ignoredMasterTargets,
                options
            )
        }
        /**
         * Moves are ordered by source path text, so the same inputs give the same order whatever
         * order the frames came in.
         */
        return PlanOutcome.Commit(moves.sortedBy { it.source.toString() }, accepted, findings)
    }

    /**
     * Finds what the re-plan predicts. Groups the frames as they are and
     * without the moved ones, then maps every frame to its group on both
     * sides and compares the groups by master name.
     */
    private fun findGroupChanges(
        frames: List<FrameHeader>,
        changedPaths: Set<Path>,
        masterPlanner: (List<FrameHeader>) -> MasterPlan,
        ignoredMasterTargets: Map<String, Path>,
        options: MasterPlanOptions
    ): List<Finding> {
        val before = masterPlanner(frames).groups
        // The prediction starts from acceptedFrames, not from frames, and removes only the paths
        // that are planned to move.
        val remaining = frames.filterNot { frame -> frame.path.absolutize() in changedPaths }
        val after = masterPlanner(remaining).groups

        // Maps each frame to its group after the move. If a frame were in two groups, the later
        // group would win.
        val afterNameByFrame = buildMap<Path, MasterGroup> {
            for (group in after) {
                for (frame in group.frames) put(frame.path.absolutize(), group)
            }
        }
        val beforeNameByFrame = buildMap<Path, MasterGroup> {
            for (group in before) {
                for (frame in group.frames) put(frame.path.absolutize(), group)
            }
        }

        val findings = mutableListOf<Finding>()

        // Every group of the current plan, with its frames mapped to the
        // groups they land in afterwards.
        val noticedMerges = mutableSetOf<MasterGroup>()
        for (group in before) {
            val destinations = group.frames
                .mapNotNull { frame -> afterNameByFrame[frame.path.absolutize()] }
                .distinct()
            when {
                // Empty means none of the group's frames are in any group afterwards, usually
                // because all of them move.
                destinations.isEmpty() ->
                    findings += Finding.NoLongerPlanned(group.proposedFileName)

                destinations.size > 1 ->
                    findings += Finding.Split(group.proposedFileName, destinations.map { it.proposedFileName })

                else -> {
                    val destination = destinations.single()
                    val origins = destination.frames
                        .mapNotNull { frame -> beforeNameByFrame[frame.path.absolutize()] }
                        .distinct()
                    when {
                        // A merge is reported instead of a rename. Later origins of an already
                        // reported merge add nothing, not even a rename.
                        origins.size > 1 -> if (noticedMerges.add(destination)) {
                            findings += Finding.Merged(origins.map { it.proposedFileName }, destination.proposedFileName)
                        }

                        destination.proposedFileName != group.proposedFileName ->
                            findings += Finding.Renamed(group.proposedFileName, destination.proposedFileName)
                    }
                }
            }
        }

        // A group that survives but drops below a floor, measured against the
        // largest group its frames came from.
        val minFrames = options.minFrames
        for (group in after) {
            val countBefore = findGroups(beforeNameByFrame, group)
                .maxOfOrNull { it.frames.size } ?: continue
            val countAfter = group.frames.size
            // Only a floor crossed by this move is reported, and failing the minimum hides the
            // recommended warning. With a minimum of 10, going from 12 to 8 is WillNotBuild, while
            // going from 9 to 8 is nothing.
            when {
                countBefore >= minFrames && countAfter < minFrames ->
                    findings += Finding.WillNotBuild(
                        group.proposedFileName, countBefore, countAfter, minFrames
                    )

                // With a recommended count of 20 and a minimum of 10, going from 25 to 15 gives
                // BelowRecommended.
                countBefore >= options.warnBelowFrames && countAfter < options.warnBelowFrames ->
                    findings += Finding.BelowRecommended(
                        group.proposedFileName, countBefore, countAfter, options.warnBelowFrames
                    )
            }
        }

        // A hand-picked master of a flat group is orphaned in every group its
        // frames land in that does not resolve to the same pick afterwards.
        val beforeKeys = flatKeys(before)
        val afterKeys = flatKeys(after)
        for (group in before) {
            if (group.kind != FrameKind.FLAT) continue
            // A group counts as hand-picked only if the lookup gives both a value and a key. The
            // key is what later groups must match.
            if (IgnoredNames.pickValue(
                    ignoredMasterTargets, group.fileName, beforeKeys
                ) == null
            ) continue
            val pickedKey = IgnoredNames.bestCandidate(
                ignoredMasterTargets.keys, group.fileName, beforeKeys
            ) ?: continue
            val destinations = findGroups(afterNameByFrame, group)
            // A group whose frames all leave is already reported as NoLongerPlanned, so no orphan
            // finding is added for it.
            if (destinations.isEmpty()) continue

            // A destination keeps the pick only if it resolves to a value under the same key,
            // looked up against the keys after the move.
            val lost = destinations.filterNot { destination ->
                IgnoredNames.pickValue(
                    ignoredMasterTargets, destination.fileName, afterKeys
                ) != null &&
                    IgnoredNames.bestCandidate(
                        ignoredMasterTargets.keys, destination.fileName, afterKeys
                    ) == pickedKey
            }
            if (lost.isNotEmpty()) {
                findings += Finding.HandPickOrphaned(group.proposedFileName, lost.map { it.proposedFileName })
            }
        }
        return findings
    }

    /** The groups of [groupByFrame] that the frames of [group] belong to. */
    private fun findGroups(groupByFrame: Map<Path, MasterGroup>, group: MasterGroup): List<MasterGroup> =
        group.frames
            .mapNotNull { frame -> groupByFrame[frame.path.absolutize()] }
            .distinct()

    /** The master keys of the flat groups. */
    private fun flatKeys(groups: List<MasterGroup>) =
        groups.filter { it.kind == FrameKind.FLAT }.map { it.fileName }

    /**
     * Applies the plan: moves every rejected frame that still exists and
     * records the rejection in the folder it landed in.
     */
    fun executeMoves(
        committed: PlanOutcome.Commit,
        now: Instant,
        fileTransfer: FileTransfer
    ): Result {
        val rejected = mutableListOf<Path>()
        val vanished = mutableListOf<Path>()
        val failures = mutableListOf<String>()
        val appliedMoves = mutableListOf<Path>()
        val record = BlinkRejectionStore
        // Every record written in one run carries the same stamp.
        val stamp = record.formatInstant(now)

        for (move in committed.moves) {
            // A file that is no longer there is reported, not moved.
            if (!Files.exists(move.source)) {
                vanished.add(move.source)
                continue
            }

            val destination = try {
                // The path returned here is kept, not move.destination, because that is where the
                // file actually ended up and the name it is recorded under.
                copyToUniquePath(move.source, move.destination, fileTransfer)
            } catch (refused: Exception) {
                failures += "${move.source.fileName}: could not be moved into " +
                    "${move.destination.parent?.fileName}${File.separator} " +
                    "(${refused.message ?: refused::class.simpleName}) — it was left where it is, and will be integrated"
                continue
            }
            rejected.add(destination)
            // The source counts as applied once the file is in place, even if writing the record
            // below fails.
            appliedMoves.add(move.source)

            // The frame is recorded under the name it now has.
            val folder = destination.parent
            // With no parent folder the frame stays in rejected but gets no blink record.
            if (folder == null) {
                failures += "${destination.fileName}: rejected, but its folder could not be named, " +
                    "so no blink record was written"
                continue
            }
            // A non-null return is a message about the record. It is added to the failures, and
            // the move still stands.
            record.recordRejection(
                folder,
                BlinkRejection(destination.fileName.toString(), stamp)
            )?.let(failures::add)
        }
        return Result(rejected, vanished, failures, appliedMoves)
    }

    /**
     * Runs [executeMoves] through [runner], which decides where the blocking
     * file work is done.
     */
    suspend fun executeMovesSuspending(
        committed: PlanOutcome.Commit,
        now: Instant = Instant.now(),
        fileTransfer: FileTransfer = FileTransfer(),
        runner: suspend (suspend () -> Result) -> Result
    ): Result = runner { executeMoves(committed, now, fileTransfer) }

    /** The lines that describe a plan before it is carried out. */
    fun summaryLines(committed: PlanOutcome.Commit): List<String> {
        val lines = mutableListOf<String>()
        lines += if (committed.moves.isEmpty()) {
            "0 rejected flats move"
        } else {
            // Insertion order is kept, so folders appear in the order of the sorted moves.
            val countByFolder = LinkedHashMap<String, Int>()
            for (move in committed.moves) {
                // A destination with no parent is shown by its full path.
                val folder = move.destination.parent?.let { "$it${File.separator}" }
                    ?: move.destination.toString()
                countByFolder[folder] = (countByFolder[folder] ?: 0) + 1
            }
            // A single folder is shown without a count, since the total already gives it.
            val where = if (countByFolder.size == 1) {
                countByFolder.keys.first()
            } else {
                countByFolder.entries.joinToString("   ·   ") { (folder, count) -> "$folder  ×$count" }
            }
            val count = committed.moves.size
            "$count rejected ${flatWord(count)} ${if (count == 1) "moves" else "move"}  →  $where"
        }
        lines += if (committed.accepted == 0) {
            "0 accepted flats"
        } else {
            "${committed.accepted} accepted ${flatWord(committed.accepted)} " +
                "${if (committed.accepted == 1) "stays" else "stay"} where " +
                "${if (committed.accepted == 1) "it is" else "they are"} and WILL be integrated"
        }
        committed.findings.mapTo(lines) { it.describe() }
        lines += "Moves ${committed.moves.size} ${if (committed.moves.size == 1) "file" else "files"}" +
            ", then re-plans the masters. Nothing is deleted."
        return lines
    }

    private fun flatWord(count: Int): String = if (count == 1) "flat" else "flats"

    // endregion ////////////////////////////////////////////////////////////////////////////////////

    // region The folder rule /////////////////////////////////////////////////////////////////////

    /** The first refusal among the folder choices for [paths], or null if every one has a folder. */
    fun firstRefusalReason(paths: List<Path>, rigs: List<ServingRig>): String? =
        paths.firstNotNullOfOrNull { frame ->
            val choice = chooseIgnoredFolder(frame, rigs)
            if (choice is FolderChoice.Refused) choice.reason else null
        }

    /**
     * Chooses the ignored folder name every rig scanning [rejectedFrame]
     * shares, in the first rig's own spelling and order. Names are compared
     * case-insensitively after trimming.
     */
    fun chooseIgnoredFolder(rejectedFrame: Path, rigs: List<ServingRig>): FolderChoice {
        // Path.startsWith compares whole name elements, so /data/inbox2 is not inside /data/inbox.
        val scanning = rigs.filter { rig ->
            rig.scanRoots.any { root -> rejectedFrame.absolutize().startsWith(root.absolutize()) }
        }
        // The frame's own path stands in for its folder in refusal text when it has no parent.
        val folder = rejectedFrame.parent ?: rejectedFrame

        if (scanning.isEmpty()) {
            // Without a rig that scans the frame there is no known ignored folder.
            return FolderChoice.Refused(
                "$folder is not inside any serving rig's scanned folders, so NightFront cannot tell " +
                    "which ignored folder would hide a rejected flat there — scan for subs again, then blink"
            )
        }

        // The names every scanning rig ignores, trimmed and lowercased. reduce cannot see an empty
        // list here, because the empty case returned above.
        val agreed = scanning
            .map { rig -> rig.ignoredFolderNames.trimmedNames().map { it.lowercase() }.toSet() }
            .reduce { shared, names -> shared intersect names }

        // The name is given in the first rig's spelling and order. For ["Rejected", "trash"] and
        // ["TRASH"], only "trash" is shared, so "trash" is chosen.
        val answer = scanning.first().ignoredFolderNames.trimmedNames().firstOrNull { it.lowercase() in agreed }
        return when {
            answer != null -> FolderChoice.Chosen(answer)
            // A lone scanning rig with no answer has only blank names, or none at all.
            scanning.size == 1 -> FolderChoice.Refused(
                "this rig states no ignored folder name, so a rejected frame would still be scanned " +
                    "— set one in Processing › Settings › Rig first"
            )
            else -> FolderChoice.Refused(
                "the rigs scanning ${folder} share no ignored folder name " +
                    "(${scanning.joinToString("; ") { it.describe() }}), so a rejected frame would still be scanned by " +
                    "one of them — give them a name in common in Processing › Settings › Rig first"
            )
        }
    }

    /** The names trimmed, with blank ones left out. */
    private fun List<String>.trimmedNames(): List<String> =
        map { it.trim() }.filter { it.isNotEmpty() }

    /** The rig's label and the folder names it ignores, for a refusal. */
    private fun ServingRig.describe(): String {
        val names = ignoredFolderNames.trimmedNames()
        return "$label " + (if (names.isEmpty()) "states none" else "ignores " + names.joinToString(", "))
    }

    /**
     * Relative paths resolve against the working directory, and "." and ".." are removed. Symbolic
     * links are not followed.
     */
    private fun Path.absolutize(): Path = toAbsolutePath().normalize()

    // endregion ////////////////////////////////////////////////////////////////////////////////////

}
