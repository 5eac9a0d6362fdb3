package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * The pure half of renaming a project: decides whether a rename may go ahead.
 * Names are compared through [CaseFolder.normalize].
 */
object ProjectRenamer {

    /**
     * Checks run in a fixed order and the first failure is returned, so only one reason is shown:
     * target problem, same name, taken name, pending intake, then pending inbox.
     */
    fun planRename(context: Context): RenameResult {
        val current = context.project
        // Surrounding whitespace is dropped before any check, and the trimmed name is also what
        // becomes the folder name.
        val newName = context.newName.trim()
        // Without a parent folder, the rig's folder is used.
        val parent = current.path.parent ?: current.rig.path

        val problem = InboxRouting.projectNameProblem(newName, context.layout, parent)
        if (problem != null) return RenameResult.Refused(problem)

        // A name that normalizes to the current one is no rename.
        val target = CaseFolder.normalize(newName)
        if (target == CaseFolder.normalize(current.name)) return RenameResult.Refused("${current.name} is already called that.")

        // A name another project already takes is refused, compared in normalized form.
        val collision = context.takenNames.firstOrNull { CaseFolder.normalize(it) == target }
        if (collision != null) {
            return RenameResult.Refused(
                "$newName already exists in ${current.rig.name}. Merge the two projects instead, or choose another name — renaming onto it would put two projects' frames in one folder.",
            )
        }

        // Intake is checked before the inbox, so with both pending only the import message
        // appears.
        if (context.intakePending) {
            return RenameResult.Refused(
                "The rig's .intake\\ folder still holds files from an import. Finish or discard that import first — renaming while one is running would move the folder out from under it.",
            )
        }

        if (context.inboxPending) {
            return RenameResult.Refused(
                "${current.name} still has frames in Inbox\\ that have never been organized into Originals\\. Organize them first, so nothing is in flight when the folder moves.",
            )
        }

        // The target sits beside current.path itself, not under the rig fallback used for checking
        // above. carryFrom is the old name as stored; carryTo is the trimmed new one.
        return RenameResult.Rename(
            from = current.path,
            to = current.path.resolveSibling(newName),
            carryFrom = current.name,
            carryTo = newName,
        )
    }

    sealed interface RenameResult {
        data class Refused(val reason: String) : RenameResult

        /**
         * A rename that may go ahead: the folder moves from [from] to [to], and
         * [carryFrom] is carried over to [carryTo].
         */
        data class Rename(
            val from: Path,
            val to: Path,
            val carryFrom: String,
            val carryTo: String,
        ) : RenameResult
    }

    data class Context(
        val project: ProjectFolder,
        val newName: String,
        val layout: InboxRouting.RigLayout,
        val takenNames: Set<String>,
        val inboxPending: Boolean,
        val intakePending: Boolean,
    )

    /**
     * The warning a project carries when NightFront could not write its id, or
     * `null` when it has one.
     */
    fun idWarning(project: ProjectFolder): String? =
        if (project.id != null) {
            null
        } else {
            "⚠ NightFront could not give this folder a project id (it could not write into it), so its records are still filed under its name — renaming it outside NightFront loses all of that. Use this rather than Explorer."
        }
}
