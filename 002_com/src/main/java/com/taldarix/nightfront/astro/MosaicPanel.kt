package com.taldarix.nightfront.astro

/** One panel of a mosaic plan: its number, from 1 row by row, and its centre in degrees. */
data class MosaicPanel(val index: Int, val ra: Double, val dec: Double)
