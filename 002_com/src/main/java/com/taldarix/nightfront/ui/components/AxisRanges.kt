/*
 * Bundles x and y axis bounds together with their range values.
 */
package com.taldarix.nightfront.ui.components

data class AxisRanges(
    val xMin: Double,
    val xMax: Double,
    val yMin: Double,
    val yMax: Double,
    val xRange: Double,
    val yRange: Double,
)
