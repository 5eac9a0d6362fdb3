package com.taldarix.nightfront.ui.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.notify.RunStatus
import com.taldarix.nightfront.processing.ArchiveDialogs
import com.taldarix.nightfront.processing.ArchivePlanner
import com.taldarix.nightfront.processing.MasterArchiver
import com.taldarix.nightfront.processing.DiscardPlanner
import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.processing.ProjectMerger
import com.taldarix.nightfront.processing.SessionFolders
import com.taldarix.nightfront.ui.ArchiveCompletion
import com.taldarix.nightfront.ui.BlinkReviewer
import com.taldarix.nightfront.ui.FileMover
import com.taldarix.nightfront.ui.ProcessingGate
import com.taldarix.nightfront.ui.ProjectView
import com.taldarix.nightfront.ui.RigView
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Where completing [project] moves it, under its rig's completed-projects folder, or why it cannot move. */
internal fun planCompletion(project: ProjectView, projects: List<ProjectView>): ArchivePlanner.ArchivePlan {
    val index = project.rig.index
    val completed = SessionFolders.resolveTargetPath(project.rig.folder, index.completedFolder, index.folderLayout)
    val taken = completed?.takeIf { Files.isDirectory(it) }
        ?.let { dir -> Files.list(dir).use { s -> s.map { it.fileName.toString() }.toList().toSet() } }.orEmpty()
    return ArchivePlanner.planArchive(ArchivePlanner.Context(project.folder, index.completedFolder, index.folderLayout,
        index.libraryFolder, taken, ProjectMatcher.sameTargetFolderNames(project.match, projects.map { it.match }),
        emptyList(), project.inboxLights.isNotEmpty(), index.inboxSubfolder))
}

/** Completes [project] along [move] under the processing gate, zipping its [zipped] folders; the run's status. */
internal suspend fun completeProject(reviewer: BlinkReviewer, project: ProjectView, move: ArchivePlanner.ArchivePlan.Move,
    zipped: Set<String>): RunStatus {
    val completion = ArchiveCompletion(project.match.targetKey, reviewer, mutableListOf(), project, RunStatus.NOT_STARTED,
        mutableListOf(), move, emptyList(), zipped, mutableListOf(), DiscardPlanner.DiscardPlan(), emptySet(),
        BlinkReviewer.BlinkJob(project.folder.name))
    ProcessingGate.runSuspending("completing ${project.folder.name}") { completion.runWith() }
    return completion.status
}

/**
 * A project's "Completed" button: shows where the project moves and what that means, offers to zip
 * its folders there, and completes it on "Continue".
 */
@Composable
internal fun ProjectCompletion(project: ProjectView, projects: List<ProjectView>, reviewer: BlinkReviewer, scope: CoroutineScope) {
    var plan by remember(project) { mutableStateOf<ArchivePlanner.ArchivePlan?>(null) }
    var zipped by remember(project) { mutableStateOf(emptySet<String>()) }
    val move = plan as? ArchivePlanner.ArchivePlan.Move
    if (move == null) {
        TextButton(onClick = {
            when (val p = planCompletion(project, projects)) {
                is ArchivePlanner.ArchivePlan.Refused -> reviewer.showError("${project.folder.name} cannot be completed: ${p.reason}")
                is ArchivePlanner.ArchivePlan.Move -> plan = p
            }
        }, Modifier.padding(start = 16.dp)) { Text("Completed", maxLines = 1) }
        return
    }
    Column(Modifier.padding(start = 16.dp)) {
        Text("Completing marks its target complete and moves ${project.folder.name} to ${move.to}.",
            style = MaterialTheme.typography.bodyMedium)
        move.warnings.forEach { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        val folders = remember(project) {
            runCatching { Files.list(project.folder.path).use { s -> s.filter(Files::isDirectory).map { it.fileName.toString() }.toList().sorted() } }
                .getOrDefault(emptyList())
        }
        folders.forEach { name ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(name in zipped, { zipped = if (it) zipped + name else zipped - name })
                Text("Zip $name", style = MaterialTheme.typography.bodySmall)
            }
        }
        Row {
            TextButton(onClick = {
                plan = null
                scope.launch { completeProject(reviewer, project, move, zipped); reviewer.refresh() }
            }) { Text("Continue") }
            TextButton(onClick = { plan = null }) { Text("Cancel") }
        }
    }
}

/** Puts [build] back into [rig]'s library from its archive and reports how that went; the report. */
internal suspend fun restoreMasters(rig: RigView, build: MasterArchiver.ArchivedBuild): String =
    ArchiveDialogs.restoreMessage(build, withContext(Dispatchers.IO) { MasterArchiver.restoreBuild(rig.folder.path, build) })

/** The master builds in [rig]'s archive, each with a "Restore" button; nothing while the archive is empty. */
@Composable
internal fun ArchivedMasters(rig: RigView, reviewer: BlinkReviewer, scope: CoroutineScope) {
    val builds = remember(rig) { runCatching { MasterArchiver.listArchivedBuilds(rig.folder.path) }.getOrDefault(emptyList()) }
    for (build in builds) {
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(with(ArchiveDialogs) { build.fileNames() } + " \u2014 " + ArchiveDialogs.buildSummary(build, ZoneId.systemDefault()),
                Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { scope.launch { reviewer.showStatus(restoreMasters(rig, build)); reviewer.refresh() } }) { Text("Restore") }
        }
    }
}

/** Dry run of merging [from]'s lights into [into], a project of the same rig. */
internal suspend fun planMerge(from: ProjectView, into: ProjectView): ProjectMerger.MergeResult =
    withContext(Dispatchers.IO) { BlinkReviewer.StackedDiffBuilder(from, from.rig.index.lightsSubfolder, into, from.rig).runSuspend() }

/** Moves the frames of [merge] and says how that went. */
internal suspend fun carryOutMerge(merge: ProjectMerger.MergeResult.Merge): String {
    val moved = mutableSetOf<Path>()
    val failures = mutableListOf<String>()
    withContext(Dispatchers.IO) { FileMover(merge, moved, failures).runSuspend() }
    return "Moved ${moved.size} of ${merge.moves.size} frame(s) from ${merge.from.name} into ${merge.into.name}" +
        (if (failures.isEmpty()) "." else "; FAILED: ${failures.joinToString("; ")}")
}

/**
 * A project's "Merge" buttons, one for each other project of its rig matched to the same target: a
 * dry run shows what moves and what stays, and "Continue" moves the lights.
 */
@Composable
internal fun ProjectMerge(project: ProjectView, projects: List<ProjectView>, reviewer: BlinkReviewer, scope: CoroutineScope) {
    var merge by remember(project) { mutableStateOf<ProjectMerger.MergeResult.Merge?>(null) }
    val planned = merge
    if (planned == null) {
        val others = ProjectMatcher.findSameTargetFolders(project.match, projects.map { it.match })
        for (into in projects.filter { it.folder in others }) {
            TextButton(onClick = {
                scope.launch {
                    when (val result = planMerge(project, into)) {
                        is ProjectMerger.MergeResult.Refused -> reviewer.showError(result.reason)
                        is ProjectMerger.MergeResult.Merge -> merge = result
                    }
                }
            }, Modifier.padding(start = 16.dp)) { Text("Merge into ${into.folder.name}") }
        }
        return
    }
    Column(Modifier.padding(start = 16.dp)) {
        Text("${planned.moves.size} frame(s) move from ${planned.from.name} into ${planned.into.name}.", style = MaterialTheme.typography.bodyMedium)
        (planned.leftBehind + planned.warnings).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        Row {
            TextButton(onClick = {
                merge = null
                scope.launch { reviewer.showStatus(carryOutMerge(planned)); reviewer.refresh() }
            }) { Text("Merge") }
            TextButton(onClick = { merge = null }) { Text("Cancel") }
        }
    }
}
