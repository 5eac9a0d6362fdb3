package com.taldarix.nightfront.skymap

/** A fixed text label pinned at a sky position. */
class Label(private val abbreviation: String, val name: String,
                   val raDeg: Double, val decDeg: Double)
