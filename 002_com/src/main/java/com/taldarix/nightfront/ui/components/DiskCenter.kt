/*
 * Holds a two-dimensional point as a pair of float coordinates.
 */
package com.taldarix.nightfront.ui.components

data class DiskCenter(
    val x: Float,
    val y: Float
)
