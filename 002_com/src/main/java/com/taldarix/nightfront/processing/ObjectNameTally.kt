package com.taldarix.nightfront.processing

/**
 * One object name and the number of frames that carry it.
 */
data class ObjectNameTally(
    val name: String,
    val frames: Int,
)
