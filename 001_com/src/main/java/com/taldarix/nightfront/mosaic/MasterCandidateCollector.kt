/*
 * Builds a master candidate plan for a project batch and folder name on one rig layout. Besides
 * the project, folder and rig, the request carries the names of the other projects found for that
 * rig. It also records whether the project marker file and the workspace marker file exist.
 */
package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.processing.DirectoryErrors
import com.taldarix.nightfront.processing.ImportRouter
import com.taldarix.nightfront.processing.MarkerFiles
import com.taldarix.nightfront.processing.MasterCandidatePlan
import com.taldarix.nightfront.processing.ProjectDirs
import com.taldarix.nightfront.processing.WorkspaceMarkers

import kotlinx.coroutines.CoroutineScope

internal class MasterCandidateCollector(
    private val rig: ImportRouter.RigLayout,
    private val batch: ProjectBatch,
    private val folderName: String,
    private val target: Target
) : suspend (CoroutineScope) -> MasterCandidatePlan.Result {
    override suspend fun invoke(scope: CoroutineScope): MasterCandidatePlan.Result {
        return MasterCandidatePlan.build(
            MasterCandidatePlan.Request(
                batch.project(),
                folderName,
                rig,
                DirectoryErrors.projectsFor(rig)
                    .filter { candidate ->
                        candidate.rootDir().normalize() != batch.project().rootDir().normalize()
                    }
                    .map { candidate -> candidate.name() }
                    .toSet(),
                MarkerFiles.isPresent(ProjectDirs.markerFile(batch.project(), target.settings().markerName())),
                MarkerFiles.isPresent(WorkspaceMarkers.markerFile(target.workspace()))
            )
        )
    }
}
