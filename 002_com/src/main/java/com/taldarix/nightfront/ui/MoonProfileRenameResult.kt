package com.taldarix.nightfront.ui

/** Outcome of a rename: [refusal] is null when the rename went through; [carried] is a count reported with it. */
data class MoonProfileRenameResult(val refusal: String? = null, val carried: Int = 0)
