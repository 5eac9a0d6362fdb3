package com.taldarix.nightfront.skymap

/**
 * The sizing rule of the catalog layer: an object filling less than [minFill] of one frame is too
 * small, and one that still overfills a mosaic of at most [maxGrid] frames is too large.
 */
data class SizeFilter(
    val minFill: Double = 0.0,
    val maxGrid: Int = 1,
)
