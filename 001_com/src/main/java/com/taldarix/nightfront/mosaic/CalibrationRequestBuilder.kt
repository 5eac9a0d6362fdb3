/*
 * Builds a calibration plan for one target in a project batch. It resolves the source folder and
 * the master output folder from the target's settings and passes the object names and list
 * through. It also records whether the project marker file and the workspace marker file exist.
 */
package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.processing.CalibrationPlan
import com.taldarix.nightfront.processing.MarkerFiles
import com.taldarix.nightfront.processing.ProjectDirs
import com.taldarix.nightfront.processing.ProjectObjectNames
import com.taldarix.nightfront.processing.WorkspaceMarkers

import kotlinx.coroutines.CoroutineScope

internal class CalibrationRequestBuilder(
    private val batch: ProjectBatch,
    private val target: Target,
    private val names: ProjectObjectNames,
    private val list: List<String>
) : suspend (CoroutineScope) -> CalibrationPlan.Result {
    override suspend fun invoke(scope: CoroutineScope): CalibrationPlan.Result = CalibrationPlan.build(
        CalibrationPlan.Request(
            ProjectDirs.folder(batch.project(), target.settings().sourceFolder()),
            ProjectDirs.outputFolder(batch.project(), target.settings().masterFolder()),
            names,
            list,
            MarkerFiles.isPresent(ProjectDirs.markerFile(batch.project(), target.settings().markerName())),
            MarkerFiles.isPresent(WorkspaceMarkers.markerFile(target.workspace()))
        )
    )
}
