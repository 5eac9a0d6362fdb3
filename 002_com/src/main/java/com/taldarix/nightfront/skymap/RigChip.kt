package com.taldarix.nightfront.skymap

/** A rig chip: its key, display label and count. */
data class RigChip(
    val key: String,
    val label: String,
    val count: Int,
)
