package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.LockRun

/** Lock runs and their visit windows; finds the accepted window a run fits. */
class VisitPlan(
    val runs: List<LockRun>,
    val visitWindows: List<ReservationOutcome>
) {
    /**
     * Filtered once at construction; only accepted windows are ever searched.
     */
    private val reservedWindows: List<ReservationOutcome.Accepted> =
        visitWindows.filterIsInstance<ReservationOutcome.Accepted>()

    fun findWindow(p: LockRun): ReservationOutcome.Accepted? {
        if (reservedWindows.isNotEmpty()) {
            // The first fitting window in list order wins; null when none fits.
            return reservedWindows.firstOrNull { it.fitsPlan(p) }
        }
        return null
    }
}
