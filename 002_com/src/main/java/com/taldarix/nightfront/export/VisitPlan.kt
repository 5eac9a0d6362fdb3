package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.LockRun

/** Lock runs and their visit windows; finds the accepted window a run fits. */
class VisitPlan(
    val runs: List<LockRun>,
    val visitWindows: List<Comparison>
) {
    /**
     * Filtered once at construction; only accepted windows are ever searched.
     */
    private val reservedWindows: List<Comparison.Accepted> =
        visitWindows.filterIsInstance<Comparison.Accepted>()

    fun findWindow(p: LockRun): Comparison.Accepted? {
        if (reservedWindows.isNotEmpty()) {
            // The first fitting window in list order wins; null when none fits.
            return reservedWindows.firstOrNull { it.fitsPlan(p) }
        }
        return null
    }
}
