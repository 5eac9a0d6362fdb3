package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One item of a folder plan: work to perform (a [PlanAction]) or a situation left to the
 * user (a [PlanNotice]).
 */
sealed interface FolderPlanItem {

    /** Key of the target the item concerns, or null when no single target owns it. */
    val targetKey: String?

    /** Sentence describing the item for the report. */
    fun describe(): String

    // ---- Action -------------------------------------------------------------------------

    /** Work to perform. Each action carries the link that belongs to it. */
    sealed interface PlanAction : FolderPlanItem

    /** Create a project folder in a rig for a target. */
    data class Create(
        override val targetKey: String,
        val targetName: String,
        val rig: RigFolder,
        val status: FolderState,
        val name: String,
        val link: ProjectLink,
    ) : PlanAction {
        /**
         * The escaped "\\" is a single backslash in the text, which joins the status folder and
         * the new name as a Windows-style path.
         */
        override fun describe(): String =
            "Create ${status.folderName}\\$name in ${rig.name} for $targetName."
    }

    /** Move a project folder to another status folder; link unchanged. */
    data class Move(
        override val targetKey: String,
        val targetName: String,
        val folder: ProjectFolder,
        val toStatus: FolderState,
        val link: ProjectLink,
    ) : PlanAction {
        override fun describe(): String =
            "Move ${FolderScans.describe(folder)} to ${toStatus.folderName}\\ for $targetName."
    }

    /** Rename a project folder in place, or move-and-rename when the status changes too. */
    data class Rename(
        override val targetKey: String,
        val targetName: String,
        val folder: ProjectFolder,
        val toStatus: FolderState,
        val toName: String,
        val link: ProjectLink,
    ) : PlanAction {
        /**
         * The same status means the folder stays where it is, so only the rename is described. A
         * changed status is described as a move that names the destination folder and the new name
         * together.
         */
        override fun describe(): String =
            if (toStatus == folder.status)
                "Rename ${FolderScans.describe(folder)} to $toName to match $targetName."
            else "Move ${FolderScans.describe(folder)} to ${toStatus.folderName}\\$toName " +
                "to match $targetName."
    }

    /** Link an existing folder to a target, moving it too when [toStatus] is set. */
    data class Adopt(
        override val targetKey: String,
        val targetName: String,
        val folder: ProjectFolder,
        /** Null when the folder is not moved. */
        val toStatus: FolderState?,
        val link: ProjectLink,
    ) : PlanAction {
        override fun describe(): String {
            val label = FolderScans.describe(folder)
            // An unmoved folder ([toStatus] null) adds nothing, leaving "Link X to Target."
            val move = toStatus?.let { " and move it to ${it.folderName}\\" } ?: ""
            return "Link $label to $targetName$move."
        }
    }

    /** Update the link of a folder to its target. */
    data class Relink(
        override val targetKey: String,
        val targetName: String,
        val folder: ProjectFolder,
        val link: ProjectLink,
    ) : PlanAction {
        override fun describe(): String =
            "Update the link of ${FolderScans.describe(folder)} to $targetName."
    }

    /**
     * Move a project folder aside for a deleted target, or only unlink it when [toStatus]
     * is null.
     */
    data class SetAside(
        val deleted: FolderScans.Deleted,
        val folder: ProjectFolder,
        /** Destination status folder, or null for unlink-only. */
        val toStatus: FolderState?,
        /** The name the folder gets at [toStatus]. */
        val toName: String,
        val link: ProjectLink,
    ) : PlanAction {
        /**
         * Comes from the deleted target, so it may be null even though the item still concerns one
         * folder.
         */
        override val targetKey: String? get() = deleted.targetId

        /**
         * An unlink-only item (null [toStatus]) ignores [toName].
         */
        override fun describe(): String {
            val label = FolderScans.describe(folder)
            return when {
                toStatus == null -> "Unlink $label from ${deleted.label}, which was deleted."
                // A destination name unlike the folder's current name means the original name was
                // already taken at the destination, so the sentence names the new one and gives
                // the reason. When the names match, only the status folder is named.
                toName != folder.name ->
                    "Move $label to ${toStatus.folderName}\\$toName " +
                        "\u2014 ${deleted.label} was deleted, and " +
                        "${toStatus.folderName}\\${folder.name} is already taken."
                else -> "Move $label to ${toStatus.folderName}\\ " +
                    "\u2014 ${deleted.label} was deleted."
            }
        }
    }

    /** Move a project folder back to [toStatus] for a target that is planned again. */
    data class Restore(
        val uncompleted: FolderScans.Uncompleted,
        override val targetKey: String,
        val targetName: String,
        val folder: ProjectFolder,
        val toStatus: FolderState,
        val link: ProjectLink,
    ) : PlanAction {
        override fun describe(): String =
            "Move ${FolderScans.describe(folder)} back to ${toStatus.folderName}\\ " +
                "\u2014 $targetName is planned again."
    }

    /** Move an archived project folder back under [parent]. Not tied to a target. */
    data class RestoreArchived(
        val folder: ProjectFolder,
        /** The folder the project folder is restored under. */
        val parent: Path,
    ) : PlanAction {
        /**
         * A restored archived folder is tied to no target, so it has no key.
         */
        override val targetKey: String? get() = null

        override fun describe(): String =
            "Restore ${FolderScans.describe(folder)} to ${parent.fileName}\\."
    }

    /** Rename the panel folders inside a mosaic's project folder. */
    data class CarryPanels(
        override val targetKey: String,
        val mosaicName: String,
        val folder: ProjectFolder,
        val renames: List<PanelRename>,
        /** The panel folders of the mosaic. */
        val panels: List<String>,
    ) : PlanAction {
        /**
         * Lists each rename as "old → new", separated by commas. An empty [renames] leaves empty
         * parentheses.
         */
        override fun describe(): String =
            "Rename the panel folders in ${FolderScans.describe(folder)} to match " +
                "$mosaicName (${renames.joinToString(", ") { "${it.oldName} \u2192 ${it.newName}" }})."
    }

    /**
     * Move a project folder to the folder of another target kind. [targetKey], [targetName]
     * and [link] are null when no target owns the folder.
     */
    data class Migrate(
        override val targetKey: String?,
        val targetName: String?,
        val folder: ProjectFolder,
        val to: TargetKind,
        /** The name [folder] carries at [to]. */
        val toName: String,
        val link: ProjectLink?,
    ) : PlanAction {
        /**
         * [folder].name is compared with [toName] to decide whether the sentence reports a rename.
         */
        override fun describe(): String {
            val label = FolderScans.describe(folder)
            val naming = when {
                // The new name follows the backslash directly, e.g. "Move X to Kind\NewName to
                // match Target.", and falls back to [toName] when no target owns the folder. With
                // the name unchanged, the text becomes "Kind\ for Target" through the leading
                // space, or just "Kind\" with no target.
                toName != folder.name -> "$toName to match ${targetName ?: toName}"
                targetName != null -> " for $targetName"
                else -> ""
            }
            return "Move $label to ${to.folderName}\\$naming."
        }
    }

    /** Where a target's project folder was found outside the managed layout. */
    enum class FolderLocation {
        /** In a rig folder that is not the imaging system's primary one. */
        SECONDARY_RIG,
        /** Directly in the rig folder, outside Active\ and Planned\. */
        RIG_ROOT,
        /** Still in Completed\ although the target is not complete. */
        COMPLETED,
    }

    // ---- Notice -------------------------------------------------------------------------

    /** A situation left to the user. */
    sealed interface PlanNotice : FolderPlanItem

    /** A target's project folder that NightFront leaves where it was found. */
    data class Elsewhere(
        override val targetKey: String,
        val targetName: String,
        val folder: ProjectFolder,
        val where: FolderLocation,
    ) : PlanNotice {
        override fun describe(): String {
            val label = FolderScans.describe(folder)
            // This `when` is exhaustive over [FolderLocation], so a new location needs its own
            // sentence before this compiles.
            return when (where) {
                FolderLocation.SECONDARY_RIG ->
                    "$targetName's project is $label, in a rig folder that is not this " +
                        "imaging system's primary one, so NightFront leaves it there."
                FolderLocation.RIG_ROOT ->
                    "$targetName's project $label is still directly in the rig folder, " +
                        "outside Active\\ and Planned\\. NightFront does not move it — " +
                        "Adopt managed layout… does."
                FolderLocation.COMPLETED ->
                    "$targetName is not complete, but its project $label is still in " +
                        "Completed\\. Restore it (Processing) to bring it back — NightFront " +
                        "moves a folder out of Completed\\ only when you press Plan again, " +
                        "and makes no second folder meanwhile."
            }
        }
    }

    /** Why a folder is a candidate for a target. */
    enum class ConflictReason {
        /** Made by NightFront for a target that no longer exists. */
        STALE_STAMP,

        /** Holds the target's frames. */
        FRAMES,

        /** Has the target's name. */
        NAME,

        /** Has the target's name, but holds another target's frames. */
        NAME_FRAMES_ELSEWHERE,
    }

    /** A folder that may belong to a target, and why. */
    data class Candidate(val folder: ProjectFolder, val reason: ConflictReason)

    /** Asks which of the [candidates] is the folder for a target. */
    data class Ask(
        override val targetKey: String,
        val targetName: String,
        val candidates: List<Candidate>,
    ) : PlanNotice {
        override fun describe(): String {
            // Several candidates are joined with " or ", so the question names every folder in one
            // sentence.
            val folders = candidates.joinToString(" or ") { FolderScans.describe(it.folder) }
            // Each candidate contributes one clause from its [ConflictReason], and the clauses are
            // joined with "; ". The closing period is added after the last clause, inside the
            // parentheses.
            val notes = candidates.joinToString("; ") { candidate ->
                val label = FolderScans.describe(candidate.folder)
                // This `when` has no else branch, so adding a [ConflictReason] does not compile
                // until that reason gets a sentence here.
                when (candidate.reason) {
                    ConflictReason.STALE_STAMP ->
                        "$label was made by NightFront for a target that no longer exists"
                    ConflictReason.FRAMES ->
                        "the frames in $label are $targetName's"
                    ConflictReason.NAME ->
                        "$label has $targetName's name"
                    ConflictReason.NAME_FRAMES_ELSEWHERE ->
                        "$label has $targetName's name, but its frames are another target's"
                }
            }
            return "Is $folders the folder for $targetName? ($notes.) " +
                "NightFront will not create a new folder for $targetName until you say."
        }
    }

    /** Asks whether to rename [folder] to [toName] to match its target. */
    data class AskRename(
        override val targetKey: String,
        val targetName: String,
        val folder: ProjectFolder,
        val toName: String,
    ) : PlanNotice {
        override fun describe(): String =
            "Rename ${FolderScans.describe(folder)} to $toName to match $targetName? " +
                "NightFront has no record of whether it named this folder, so it asks " +
                "rather than renaming it."
    }

    /** The kind of a [Conflict]. */
    enum class ConflictKind {
        /** Two folders for one target. */
        TWO_FOLDERS,

        NAME_TAKEN,

        CLAIMED_TWICE,

        NAME_REFUSED,

        SPLIT_MOSAIC,

        DUPLICATE_TARGET,

        LINK_CONTESTED,
    }

    /** A conflict NightFront leaves to the user. */
    data class Conflict(
        override val targetKey: String,
        val kind: ConflictKind,
        /** The folders involved. */
        val folders: List<ProjectFolder>,
        /** The sentence shown in the report. */
        val reason: String,
    ) : PlanNotice {
        /**
         * The sentence is built by whoever creates the conflict. Nothing is added here, so [kind]
         * and [folders] do not appear in the report text.
         */
        override fun describe(): String = reason
    }

    /** A project folder linked to no target. */
    data class Unlinked(val folder: ProjectFolder) : PlanNotice {
        /**
         * An unlinked folder belongs to no target by definition, so it has no key.
         */
        override val targetKey: String? get() = null

        override fun describe(): String =
            "${FolderScans.describe(folder)} is linked to no target, so NightFront " +
                "leaves it where it is."
    }
}

/** A region rename as one string pair, independent of its mosaic. */
data class PanelRename(val oldName: String, val newName: String)

/** Where a moved folder lands. */
enum class TargetKind(val folderName: String, val status: FolderState?) {
    ACTIVE(FolderState.ACTIVE.folderName, FolderState.ACTIVE),
    PLANNED(FolderState.PLANNED.folderName, FolderState.PLANNED),

    /** A migrated finished project. It has no application status. */
    COMPLETED("Completed", null),
    ;

    companion object {
        fun forStatus(status: FolderState): TargetKind =
            if (status == FolderState.PLANNED) PLANNED else ACTIVE
    }
}
