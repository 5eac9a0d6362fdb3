package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Plans the completion of a project: where its folder moves to under the rig's
 * completed-projects folder, or why it cannot move.
 */
object ArchivePlanner {

    /**
     * The outcome of [planArchive]: either a move with the warnings to show before it
     * happens, or a refusal with its reason.
     */
    sealed interface ArchivePlan {
        /**
         * Move the whole project folder [from] to [to].
         */
        data class Move(
            val from: Path,
            val to: Path,

            /** Human-readable consequences of the move. */
            val warnings: List<String>
        ) : ArchivePlan

        data class Refused(val reason: String) : ArchivePlan
    }

    /**
     * Inputs the planner needs but does not compute; they arrive here as one value, so the
     * rule below is a pure function of them.
     */
    data class Context(
        val project: ProjectFolder,

        /** The rig's completed-projects folder setting. */
        val completedFolder: String,

        /** The rig's folder layout, used to resolve the completed-projects folder. */
        val folderLayout: String,

        /** The master library's folder name, which the completed-projects folder must
         *  not share. */
        val libraryFolder: String,

        /** Names already taken under the completed-projects folder. */
        val takenNames: Set<String>,

        /** Other projects that map to the same target as this one. Completing this project
         *  marks that target complete, so those folders stop being planned for too. */
        val siblingProjectsSharingTargetKey: List<String>,

        /** Master overrides in other projects that point inside this folder; they stop
         *  resolving once the folder moves. */
        val overridesPointingInside: List<String>,

        /** Whether frames for this project are still waiting in the inbox. Such a project
         *  is refused until Organize has moved them. */
        val inboxPending: Boolean,

        /** The rig's inbox folder name, named in the refusal; blank means "Inbox". */
        val inboxSubfolder: String
    )

    /**
     * The rule: refuses while frames wait in the inbox, when the rig has no completed-projects
     * folder, when that folder would be the archive or the master library, or when the
     * project folder has no name. Otherwise moves the folder under the completed-projects
     * folder, appending `_2`, `_3`, ... while the name is taken.
     */
    fun planArchive(ctx: Context): ArchivePlan {
        /**
         * The inbox check runs before every other check, so a project with frames still waiting is
         * refused for that reason even when the rig also has no completed-projects folder.
         */
        if (ctx.inboxPending) {
            val inbox: String = ctx.inboxSubfolder.trim().ifEmpty { "Inbox" }
            val reason: String =
                "frames are still waiting in ${inbox}\\ — they have never been moved into " +
                    "the project's lights folder, so nothing has counted them toward this " +
                    "target. Run Organize on this project first (it moves them), then " +
                    "complete it."
            return ArchivePlan.Refused(reason)
        }

        /**
         * A null result means the rig has no completed-projects folder set. It is refused here so
         * that no move is planned against a missing base.
         */
        val completed: Path = SessionFolders.resolveTargetPath(
            ctx.project.rig,
            ctx.completedFolder,
            ctx.folderLayout
        ) ?: return ArchivePlan.Refused(
            reason = "this rig states no completed-projects folder, so there is nowhere to " +
                "archive this project to — set one in Processing › Settings › Rig first"
        )

        /**
         * Only the last path segment is compared, and case is ignored. A completed folder ending
         * in "Archive" or "ARCHIVE" is therefore refused, whatever its parent folders are.
         */
        val completedName: String = completed.fileName.toString()
        /**
         * The library name is trimmed before comparing, but the completed folder's name is
         * compared as resolved.
         */
        val sharesLibrary: Boolean =
            completedName.equals(ctx.libraryFolder.trim(), ignoreCase = true)
        val sharesArchive: Boolean = completedName.equals("archive", ignoreCase = true)
        if (sharesArchive || sharesLibrary) {
            return ArchivePlan.Refused(
                reason = "the completed-projects folder cannot be \"${completedName}\" " +
                    "— that is already the rig's ${if (sharesArchive) "archive" else "master library"}"
            )
        }

        /**
         * fileName is null for a root path such as "/" or "C:\".
         */
        val folderName: String = ctx.project.path.fileName?.toString()
            ?: return ArchivePlan.Refused(reason = "this project folder has no name")

        // pick a free name under the completed-projects folder
        var target: Path = completed.resolve(folderName)
        var suffix: Int = 2
        while (ctx.takenNames.contains(target.fileName.toString())) {
            target = completed.resolve("${folderName}_$suffix")
            suffix++
        }

        val warnings: List<String> = buildList {
            // The verb agrees in number with the list, so one sibling gives "also maps" and
            // several give "also map".
            if (ctx.siblingProjectsSharingTargetKey.isNotEmpty()) {
                add(
                    "${ctx.siblingProjectsSharingTargetKey.joinToString(", ")} " +
                        "${if (ctx.siblingProjectsSharingTargetKey.size == 1) "also maps" else "also map"} " +
                        "to the same target. Completing this project marks that target " +
                        "complete, so those folders stop being planned for too."
                )
            }
            if (ctx.overridesPointingInside.isNotEmpty()) {
                add(
                    "${ctx.overridesPointingInside.size} master override(s) in other projects " +
                        "point inside this folder and will stop resolving once it moves: " +
                        ctx.overridesPointingInside.joinToString("; ")
                )
            }
        }
        return ArchivePlan.Move(
            from = ctx.project.path,
            to = target,
            warnings = warnings
        )
    }

    /**
     * The link of the project at [path]: looked up in the index by the project id read from
     * the folder's marker. Null when the marker cannot be read or names no id.
     */
    fun findLinkFor(path: Path, index: ProcessingIndex): ProjectLink? {
        val ownId: String? = (ProjectIdentity.readMarker(path)
            as? ProjectIdentity.MarkerRead.Valid)?.marker?.projectId
        // A marker that is unreadable or not Valid, or that has no id, yields null. The index is
        // only consulted with a real id.
        if (ownId != null) {
            return index.projects[ownId]
        }
        return null
    }

    /**
     * The state of a project from the stored state of its link's target. A missing link,
     * target, stored value or unknown value means [FolderState.ACTIVE].
     */
    fun resolveStatus(
        link: ProjectLink?,
        projectMasterState: (String) -> String?
    ): FolderState {
        val targetId: String = link?.targetId ?: return FolderState.ACTIVE
        val stored: String? = projectMasterState(targetId)
        // A stored value that parseFolderState cannot turn into a state also falls back to ACTIVE,
        // the same as a missing link or value.
        return stored?.let(SessionFolders::parseFolderState) ?: FolderState.ACTIVE
    }
}
