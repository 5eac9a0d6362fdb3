package com.taldarix.nightfront.ui

import androidx.compose.runtime.mutableStateOf

/**
 * Rename buffer for one [MoonProfileDraft]. The typed text is only applied through the
 * rename callback on [submit], or when [confirm] reports `false` after an earlier `true`.
 */
class MoonProfileNameEditor internal constructor(
    private val draft: MoonProfileDraft,
    private val renameCallback: (MoonProfileDraft, String) -> MoonProfileRenameResult,
) {
    private val textState = mutableStateOf(draft.name)
    /**
     * Plain field, not snapshot state, and never reset. Once it is true, every later
     * `confirm(false)` attempts a rename.
     */
    private var confirmPending = false
    val text: String get() = textState.value
    private val refusalState = mutableStateOf<String?>(null)
    val refusal: String? get() = refusalState.value
    private val warningState = mutableStateOf<String?>(null)
    val warning: String? get() = warningState.value
    private fun setText(s: String) {
        textState.value = s
    }
    private fun setRefusal(s: String?) {
        refusalState.value = s
    }
    private fun setWarning(s: String?) {
        warningState.value = s
    }
    fun updateText(s: String) {
        setText(s)
        // Any edit clears the outcome of the previous attempt.
        setRefusal(null)
        setWarning(null)
    }
    fun confirm(confirmed: Boolean) {
        if (confirmed) {
            confirmPending = true
        } else if (confirmPending) {
            attemptRename()
        }
    }
    fun submit() {
        attemptRename()
    }
    private fun attemptRename() {
        // Unchanged (ignoring surrounding blanks): just restore the current name
        if (text.trim() == draft.name) {
            setText(draft.name)
            return
        }
        val r = renameCallback(draft, text)
        setRefusal(r.refusal)
        setWarning(if (r.refusal == null && r.carried > 0) Messages.renamedInMessage(r.carried) else null)
        // The text is reset whether or not the rename is refused, showing whatever name the draft
        // now holds.
        setText(draft.name)
    }
}
