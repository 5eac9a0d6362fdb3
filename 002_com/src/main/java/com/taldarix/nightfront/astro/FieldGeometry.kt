package com.taldarix.nightfront.astro

/** The size of a camera frame on the sky. */
object FieldGeometry {
    /** A frame's width and height in arcminutes. */
    data class Frame(val widthArcmin: Double, val heightArcmin: Double)
}
