package com.taldarix.nightfront.astro

/** A projected point on the sky-view grid, in pixels. */
data class GridPoint(val x: Double, val y: Double)
