package com.taldarix.nightfront.astro

/** A point on the screen (or the work canvas), in pixels. */
data class ScreenPoint(val x: Double, val y: Double)
