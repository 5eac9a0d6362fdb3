package com.taldarix.nightfront.ui

/** A last-planned note: its text and whether it is a mismatch. */
data class LastPlannedNote(val text: String, val foreign: Boolean)
