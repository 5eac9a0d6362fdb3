package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FolderState

/**
 * One folder's facts for the project line: its status, its name, its light
 * count, how many of its lights still need calibrating, and whether it is
 * indexed.
 */
data class ProjectLineFolder(
    val status: FolderState?,
    val name: String,
    val lights: Int,
    val toCalibrate: Int,
    val indexed: Boolean,
)
