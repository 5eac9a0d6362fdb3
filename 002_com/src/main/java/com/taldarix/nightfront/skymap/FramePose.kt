package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.RaDec

/**
 * One placed frame's pose: centre, position angle, mosaic coverage and an optional highlighted panel.
 */
data class FramePose(
    val raDeg: Double,
    val decDeg: Double,
    val paDeg: Double,
    val grid: GridLayout = GridLayout.defaultGrid,
    /** The panel to highlight, or null for none. */
    val highlightPanelId: Int? = null,
) {
    /** The pose's centre as a [RaDec]. */
    fun toRaDec(): RaDec = RaDec(raDeg, decDeg)

    /** This pose moved to the centre [to], keeping its position angle, grid, and highlight. */
    fun withPosition(to: RaDec): FramePose = copy(raDeg = to.ra, decDeg = to.dec)
}
