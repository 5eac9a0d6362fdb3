package com.taldarix.nightfront.ui

/** Result of a guarded profile removal. */
sealed interface MoonProfileRemovalResult {
    /**
     * Removal is pending until confirmed; the count is shown in the prompt.
     */
    data class NeedsConfirm(val filters: Int) : MoonProfileRemovalResult
    data class Refused(val reason: String) : MoonProfileRemovalResult
    data object Removed : MoonProfileRemovalResult
}
