package com.taldarix.nightfront.processing

import java.nio.file.Path

internal class RunPlanTask(
    private val restorer: FolderRestorer,
    private val targets: List<RestorePlanner.Target>,
    private val rigs: RigListingBuilder.ServingRigs,
    private val destinationByDate: Map<Path, String>,
    private val deletedTargets: List<RestorePlanner.DeletedTarget>,
    private val mosaicCorrectedDeleted: List<MosaicRenamed>,
    private val uncompletedTargets: List<RestorePlanner.UncompletedGroup>,
) {
    /**
     * Pass-through with no catch: any exception from runPlan reaches the caller, unlike
     * RestoreArchivedTask.
     */
    fun run(): FolderRestorer.RunSummary =
        restorer.runPlan(targets, rigs, destinationByDate, deletedTargets, mosaicCorrectedDeleted, uncompletedTargets)
}
