package com.taldarix.nightfront.app

/**
 * A remembered window frame: position and size.
 */
data class WindowBounds(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
