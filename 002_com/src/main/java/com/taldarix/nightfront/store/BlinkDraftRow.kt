package com.taldarix.nightfront.store

/** A persisted blink classification. */
data class BlinkDraftRow(
    val scope: String,
    val projectKey: String,
    val relPath: String,
    val verdict: String,
    /** The sub's dateObsMs, if known. */
    val dateObsMs: Long?
)
