/*
 * Holds everything one plan run needs and passes it unchanged to the restorer, so the run can be
 * started later with one call.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

internal class RunPlanTask(
    private val restorer: FolderRestorer,
    private val targets: List<FolderScans.Target>,
    private val rigs: Calibration.ServingRigs,
    private val destinationByDate: Map<Path, String>,
    private val deletedTargets: List<FolderScans.Deleted>,
    private val mosaicCorrectedDeleted: List<MosaicRenamed>,
    private val uncompletedTargets: List<FolderScans.Uncompleted>,
) {
    /**
     * Exceptions from runPlan are not caught here; they reach the caller.
     */
    fun run(): FolderRestorer.RunSummary =
        restorer.runPlan(targets, rigs, destinationByDate, deletedTargets, mosaicCorrectedDeleted, uncompletedTargets)
}
