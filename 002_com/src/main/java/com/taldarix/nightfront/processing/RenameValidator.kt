package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Pure validation of a target rename. A refusal carries its reason for the UI and renames nothing.
 */
object RenameValidator {

    // Layout used when the caller passes none.
    private val unconfiguredLayout = InboxRouting.RigLayout(
        RigFolder(Path.of("unconfigured"), "unconfigured"),
        "Completed",
        "",
    )

    /**
     * Unchanged is kept apart from Accept so a caller can tell an untouched name from an accepted
     * one.
     */
    sealed interface RenameOutcome {
        data class Accept(val name: String) : RenameOutcome
        data class Refuse(val reason: String) : RenameOutcome
        data object Unchanged : RenameOutcome
    }

    /**
     * Validate renaming [oldName] to [typed] (trimmed).
     *
     * @param otherTargetNames every other target name; the trimmed name must not be one of them.
     * @param otherFolderNames every other target's folder name, for the same-folder check.
     */
    fun validateRename(
        oldName: String,
        typed: String,
        otherTargetNames: Collection<String>,
        otherFolderNames: Collection<String>,
        layout: InboxRouting.RigLayout = unconfiguredLayout,
    ): RenameOutcome {
        // Trimming comes first, so " M31 " typed over "M31" is Unchanged, not a duplicate.
        val name = typed.trim()
        // This check runs before the blank check, so when oldName is empty a blank entry returns
        // Unchanged, not Refuse.
        if (name == oldName) return RenameOutcome.Unchanged
        if (name.isEmpty()) {
            return RenameOutcome.Refuse("A target name cannot be blank.")
        }
        // Case-exact against every other target name and folder name.
        if (name in otherTargetNames || name in otherFolderNames) {
            return RenameOutcome.Refuse(
                    "\"$name\" is already the name of another target. Nothing was renamed.",
                )
        }
        // Without a layout argument, projectNameProblem is checked against unconfiguredLayout.
        return when (val folder = FolderNameValidator.validate(name, layout)) {
            is FolderNameValidator.FolderNameResult.Refused ->
                RenameOutcome.Refuse("${folder.reason}. Nothing was renamed.")
            // Accept the trimmed typed name, not the sanitized folder name.
            is FolderNameValidator.FolderNameResult.Named -> RenameOutcome.Accept(name)
        }
    }
}
