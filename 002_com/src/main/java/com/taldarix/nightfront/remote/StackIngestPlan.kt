/*
 * Gathers the facts of one stacking run into a serializable plan. create turns the rig, project,
 * run groups and stacking settings into plain strings and lists. createRequest then derives a
 * RigRunFolders from the stored rig id and rig folder name. Paths are kept as their toString forms
 * because kotlinx.serialization has no built-in serializer for Path.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.Debayering
import com.taldarix.nightfront.processing.RigFolder
import com.taldarix.nightfront.processing.RigRunFolders
import com.taldarix.nightfront.processing.StackLogReport
import com.taldarix.nightfront.processing.StackRunRequest
import com.taldarix.nightfront.processing.StackUnit
import com.taldarix.nightfront.processing.StackedMasterRecord
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.summarize
import kotlinx.serialization.Serializable
import java.nio.file.Path

/**
 * rigId and projectId default to null, so JSON that omits them still decodes; createRequest then
 * passes a null rig id through to RigRunFolders.
 */
@Serializable
data class StackIngestPlan(
    val rigFolderName: String,
    val rigFolder: String,
    val projectFolderName: String,
    val projectFolder: String,
    val destination: String,
    val engineLabel: String,
    val settingsSummary: List<String>,
    val appVersion: String,
    val drizzle: Boolean,
    val groups: List<StackGroupFacts>,
    val currentUnits: List<StackUnit>,
    val rigId: String? = null,
    val projectId: String? = null,
) {
    /** The [RigRunFolders] for this plan's rig id and rig folder name. */
    val createRequest: RigRunFolders get() = RigRunFolders(
        rigId = rigId,
        rigName = rigFolderName,
    )

    companion object {
        /** Builds a plan from the rig, project, run groups and stacking
         *  settings: names, paths, stage summary, and per-group frame facts
         *  resolved against the given masters. */
        fun create(
            rig: RigFolder,
            rigId: String?,
            projectId: String?,
            projectFolder: Path,
            projectFolderName: String,
            run: StackRunRequest,
            destination: Path,
            engineLabel: String,
            settings: StackingSettings,
            units: Collection<StackUnit>,
            appVersion: String,
            masters: Map<StackUnit, Debayering>,
            masterIndex: Map<StackUnit, Int>,
        ): StackIngestPlan {
            // The boolean given to summarize is true only when the run's engine is
            // CalibrationTool.SIRIL; the stage lines built from it are stored as settingsSummary.
            val summary = StackLogReport.stageLines(
                summarize(settings, run.engine == CalibrationTool.SIRIL),
            )
            // Groups keep the order of run.groups, and each group's blocks come from its planned
            // units resolved against masters and masterIndex. toList copies units into a new list
            // in the collection's iteration order, so the plan no longer tracks the caller's
            // collection.
            return StackIngestPlan(
                rigFolderName = rig.name,
                rigFolder = rig.path.toString(),
                projectFolderName = projectFolderName,
                projectFolder = projectFolder.toString(),
                destination = destination.toString(),
                engineLabel = engineLabel,
                settingsSummary = summary,
                appVersion = appVersion,
                drizzle = settings.drizzle,
                groups = run.groups.map { plan ->
                    StackGroupFacts(
                        label = plan.label,
                        blocks = StackedMasterRecord.toBlockFacts(plan.planned, masters, masterIndex),
                    )
                },
                currentUnits = units.toList(),
                rigId = rigId,
                projectId = projectId,
            )
        }
    }
}
