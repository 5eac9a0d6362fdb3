package com.taldarix.nightfront.ui.sky

/** The serial and sky position a frame layout was computed from. */
internal data class FramingAnchor(private val serial: Int, val raDeg: Double, val decDeg: Double)
