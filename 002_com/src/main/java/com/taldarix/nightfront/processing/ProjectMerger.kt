package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Plans moving one project's light frames into another project of the same rig
 * and target, or says why it will not.
 *
 * A merge is refused, not merely warned about, where frames could end up mixed:
 * projects that do not resolve to the same target, pending imports or unorganized
 * Inbox frames, and any frame that would land on an existing file.
 *
 * Derived folders are never carried; they stay in the source and are rebuilt.
 */
object ProjectMerger {

    /** One frame's planned move. */
    data class Move(
        /** The path the frame comes from. */
        val from: Path,
        /** The path the frame is going to, under the destination. */
        val to: Path,
    )

    sealed interface MergeResult {
        /** The merge is not planned; [reason] says why. */
        data class Refused(val reason: String) : MergeResult

        /**
         * @param moves          the frames to move, already placed under
         *                       the destination — nothing on disk has moved
         *                       yet when this is handed back
         * @param leftBehind     what does not merge, named, with why
         * @param warnings       things that do not block the merge but must
         *                       not happen silently (such as an empty folder
         *                       left behind)
         */
        data class Merge(
            val from: ProjectFolder,
            val into: ProjectFolder,
            val moves: List<Move>,
            val leftBehind: List<String>,
            val warnings: List<String>,
        ) : MergeResult
    }

    /**
     * @param lightsSubfolder  the name of the lights folder in each project — a
     *                         frame keeps its path relative to it, so a nested
     *                         subfolder survives the move
     * @param sourceLights     paths under the source's lights folder
     * @param destinationExistingFiles
     *                         normalized paths of files already under the
     *                         destination's lights folder — a collision on any
     *                         of them refuses the whole merge
     * @param sourceInboxPending
     *                         whether the source has frames in Inbox\ that
     *                         have not been organized into Originals\
     */
    data class Context(
        val from: ProjectFolder,
        val into: ProjectFolder,
        val fromTargetKey: String?,
        val intoTargetKey: String?,
        val lightsSubfolder: String,
        val sourceLights: List<Path>,
        val destinationExistingFiles: Set<Path>,
        val sourceDerivedFolders: List<String>,
        val sourceInboxPending: Boolean,
        val destinationInboxPending: Boolean,
        /**
         * Whether the rig's `.intake\` folder still holds files from an
         * import; a merge is refused while it does.
         */
        val intakePending: Boolean,
    )

    fun planMerge(context: Context): MergeResult {
        /**
         * Paths are normalized before comparing, so a path spelled with ".." segments still counts
         * as the same project.
         */
        if (context.from.path.normalize() == context.into.path.normalize()) {
            return MergeResult.Refused("A project cannot be merged into itself.")
        }
        if (context.from.rig.path.normalize() != context.into.rig.path.normalize()) {
            return MergeResult.Refused(
                "${context.from.name} and ${context.into.name} are in different rig folders. " +
                    "Merge is only offered within one rig.",
            )
        }
        val fromTargetKey = context.fromTargetKey
        val intoTargetKey = context.intoTargetKey
        /**
         * A null key on either side refuses the merge, so two projects that both fail to resolve
         * are never treated as sharing a target.
         */
        if (fromTargetKey == null || intoTargetKey == null || fromTargetKey != intoTargetKey) {
            return MergeResult.Refused(
                "${context.from.name} and ${context.into.name} do not resolve to the same target, so " +
                    "merging them would mix two targets' frames. Link them to one target first if " +
                    "they are really the same object.",
            )
        }
        /**
         * The checks return at the first failure, so only one refusal reason is reported, even
         * when several apply. All of them run before any frame path is examined.
         */
        if (context.intakePending) {
            return MergeResult.Refused(
                "The rig's .intake\\ folder still holds files from an import. Finish or discard that " +
                    "import first — a merge that races one would move frames out from under it.",
            )
        }
        if (context.sourceInboxPending || context.destinationInboxPending) {
            val who = when {
                context.sourceInboxPending && context.destinationInboxPending -> "Both projects"
                context.sourceInboxPending -> context.from.name
                else -> context.into.name
            }
            // The verb follows who: "Both projects have", a single name "has".
            val have = if (who == "Both projects") "have" else "has"
            return MergeResult.Refused(
                "$who still $have frames in Inbox\\ that have never been organized into " +
                    "Originals\\. Organize them first, or they would be left behind in a folder no " +
                    "scan reads.",
            )
        }

        val fromLights = resolveChild(context.from, context.lightsSubfolder)
        val intoLights = resolveChild(context.into, context.lightsSubfolder)

        val moves = mutableListOf<Move>()
        val cannotPlace = mutableListOf<Path>()
        for (frame in context.sourceLights) {
            // relativize throws when the paths cannot be related, such as different roots; that
            // becomes null here. An empty result means the frame is the lights folder itself. Both
            // count as unplaceable.
            val relative = runCatching { fromLights.relativize(frame).toString() }.getOrNull()
            // One unplaceable frame refuses the whole plan rather than dropping that frame, so a
            // partial merge is never offered.
            if (relative.isNullOrEmpty()) {
                cannotPlace.add(frame)
            } else {
                moves += Move(from = frame, to = intoLights.resolve(relative))
            }
        }
        if (cannotPlace.isNotEmpty()) {
            return MergeResult.Refused(
                "${cannotPlace.size} file(s) under ${context.from.name} could not be placed " +
                    "relative to its ${context.lightsSubfolder}\\ folder, so the merge cannot be " +
                    "planned safely.",
            )
        }

        // Any single collision refuses the whole merge.
        val collisions = moves.filter { it.to.normalize() in context.destinationExistingFiles }
        /**
         * The match is exact Path equality against the set, so it only works if the caller
         * normalized destinationExistingFiles as Context requires. Unnormalized entries would let
         * a collision through.
         */
        if (collisions.isNotEmpty()) {
            // Names at most five. With 8 collisions this lists five file names, then " and 3
            // more".
            val named = collisions.take(5).joinToString(", ") { it.to.fileName.toString() }
            val more = if (collisions.size > 5) " and ${collisions.size - 5} more" else ""
            return MergeResult.Refused(
                "${collisions.size} frame(s) would land on a file that already exists in " +
                    "${context.into.name}: $named$more. Nothing was moved — rename them, or move " +
                    "them by hand, so no acquisition is overwritten.",
            )
        }

        /**
         * One entry per derived folder, each naming it. An empty sourceDerivedFolders gives an
         * empty leftBehind.
         */
        val leftBehind = context.sourceDerivedFolders.map { derived ->
            "$derived\\ stays in ${context.from.name} — it is derived from the lights and is " +
                "rebuilt by calibrating and stacking again."
        }

        val warnings = buildList {
            // A source with no lights still merges; this case only gets a warning.
            if (moves.isEmpty()) {
                add("${context.from.name} holds no lights, so this only carries its settings and leaves an empty folder.")
            }
        }

        return MergeResult.Merge(
            from = context.from,
            into = context.into,
            moves = moves,
            leftBehind = leftBehind,
            warnings = warnings,
        )
    }

}
