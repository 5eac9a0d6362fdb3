package com.taldarix.nightfront.ui

/** Outcome of a profile split: the new profile's [name], its [bound] and a [templates] count. */
data class MoonProfileSplitDone(
    val name: String,
    val bound: MoonProfileBound,
    val templates: Int,
)
