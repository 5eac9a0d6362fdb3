package com.taldarix.nightfront.store

/** A row about one sub: its header facts or its measured metrics. */
sealed interface SubRow {
    /**
     * Both row kinds share dateObsMs and lineJson, so either fits here.
     */
    val dateObsMs: Long
    val lineJson: String
}
