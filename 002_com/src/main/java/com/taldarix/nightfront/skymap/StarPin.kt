package com.taldarix.nightfront.skymap

/**
 * A calibration pin dropped on a star: where the star sits on the image, in
 * pixel coordinates, and where it is on the sky, in degrees.
 */
data class StarPin(
    val imageX: Double,
    val imageY: Double,
    val raDeg: Double,
    val decDeg: Double,
)
