package com.taldarix.nightfront.processing

/**
 * Validates a candidate folder name: it is refused when it holds a character a folder name cannot
 * hold, otherwise it is sanitized with [InboxRouting.sanitizeFolderName] and checked with
 * [InboxRouting.projectNameProblem].
 */
object FolderNameValidator {

    sealed interface FolderNameResult {
        data class Named(val name: String) : FolderNameResult

        data class Refused(val reason: String) : FolderNameResult
    }

    /**
     * Refuse [candidate] when it holds any of [INEXPRESSIBLE_FOLDER_CHARS], or when
     * [InboxRouting.projectNameProblem] reports a problem with its sanitized form for [layout].
     * Otherwise return the sanitized name.
     */
    fun validate(candidate: String, layout: InboxRouting.RigLayout): FolderNameResult {
        // The raw candidate is checked before sanitizing, so these characters refuse instead of
        // being passed to sanitizeFolderName.
        val bad = candidate.filter { it in INEXPRESSIBLE_FOLDER_CHARS }
        if (bad.isNotEmpty()) {
            // toSet keeps first-seen order and drops repeats: "a:b:c?" reports "\":\" \"?\"".
            val detected = bad.toSet()
                .joinToString(" ") { c: Char -> "\"$c\"" }
            return FolderNameResult.Refused(
                "\"$candidate\" contains $detected, which a folder name cannot hold — rename the target",
            )
        }
        val sanitized = InboxRouting.sanitizeFolderName(candidate)
        // The problem is judged on the sanitized form, but the reason quotes the candidate as
        // given.
        InboxRouting.projectNameProblem(sanitized, layout)?.let { problem ->
            return FolderNameResult.Refused("\"$candidate\": $problem")
        }
        return FolderNameResult.Named(sanitized)
    }

    // The characters a folder name cannot hold.
    private const val INEXPRESSIBLE_FOLDER_CHARS = "\\/:*?\"<>|"
}
