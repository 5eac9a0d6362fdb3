package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.processing.Association
import com.taldarix.nightfront.ui.BlinkReviewer

/** Function reference to [BlinkReviewer.calibrateAnyway]. */
private class CalibrateAnywayRef(private val reviewer: BlinkReviewer) : (Association) -> Boolean {
    /**
     * Returns the reviewer's calibrateAnyway result for the given association unchanged.
     */
    override fun invoke(g: Association): Boolean = calibrate(g)

    fun calibrate(g: Association) = reviewer.calibrateAnyway(g)
}
