package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.MosaicPanel

/**
 * A linked frame: label, sky position, rotation angle, the optional rig plate scale,
 * and its grouped frame records.
 */
data class LinkedFrame(
    val label: String,
    val raDeg: Double,
    val decDeg: Double,
    val rotationDeg: Double,
    val rigScaleArcsecPerPx: Double?,
    val frames: List<List<MosaicPanel>>,
)
