/*
 * Gathers inputs for a stacked input plan that pairs two project batches on the same folder name.
 * It resolves that folder in each project and walks both for regular files. It finds which master
 * folders exist under the left project, then checks the left and right project markers and the
 * workspace marker before building the request.
 */
package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.processing.MarkerFiles
import com.taldarix.nightfront.processing.ProjectDirs
import com.taldarix.nightfront.processing.StackedInputPlan
import com.taldarix.nightfront.processing.WorkspaceMarkers

import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.isRegularFile

import kotlinx.coroutines.CoroutineScope

internal class StackedFileInputLoader(
    private val left: ProjectBatch,
    private val folderName: String,
    private val right: ProjectBatch,
    private val target: Target
) : suspend (CoroutineScope) -> StackedInputPlan.Result {
    override suspend fun invoke(scope: CoroutineScope): StackedInputPlan.Result {
        val leftFolder: Path = ProjectDirs.folder(left.project(), folderName)
        val rightFolder: Path = ProjectDirs.folder(right.project(), folderName)
        // Candidate master folders that exist under the left project's root
        val masterDir = listOf(target.settings().masterFolder(), "Stacked")
            .filter { name ->
                Files.exists(left.project().rootDir().resolve(name))
            }

        return StackedInputPlan.build(
            StackedInputPlan.Request(
                left.project(),
                right.project(),
                left.objectInfo().name(),
                right.objectInfo().name(),
                folderName,
                listRegularFiles(scope, leftFolder),
                listRegularFiles(scope, rightFolder).mapTo(mutableSetOf()) { r -> r.normalize() },
                masterDir,
                MarkerFiles.isPresent(ProjectDirs.markerFile(left.project(), target.settings().markerName())),
                MarkerFiles.isPresent(ProjectDirs.markerFile(right.project(), target.settings().markerName())),
                MarkerFiles.isPresent(WorkspaceMarkers.markerFile(target.workspace()))
            )
        )
    }

    // Regular files below the folder; a missing folder or a failed walk gives an empty list
    private fun listRegularFiles(scope: CoroutineScope, folder: Path): List<Path> {
        if (!Files.exists(folder)) {
            return emptyList()
        }

        return runCatching {
            // Files.walk recurses into subfolders and includes the folder itself, which the filter
            // drops. The use call closes the stream and the directory handles it holds.
            Files.walk(folder).use { stream ->
                stream
                    .filter { path: Path -> path.isRegularFile() }
                    .toList()
            }
        }.getOrElse { emptyList() }
    }
}
