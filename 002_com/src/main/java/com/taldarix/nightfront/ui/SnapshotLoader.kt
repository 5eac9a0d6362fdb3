/*
 * Defers feasibility evaluation to a suspend job: the supplier is read only when runSuspend runs,
 * not when the loader is built.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.scheduler.FeasibilityCalculator
import com.taldarix.nightfront.scheduler.FeasibilityReport
import kotlinx.coroutines.CoroutineScope

// Evaluates the feasibility report for the supplied plan.
class SnapshotLoader(private val supplier: AnalysisState.PlanSupplier) {
    suspend fun runSuspend(scope: CoroutineScope): FeasibilityReport = FeasibilityCalculator.evaluate(supplier.get())
}
