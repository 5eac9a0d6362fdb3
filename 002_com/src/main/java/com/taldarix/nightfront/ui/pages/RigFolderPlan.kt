package com.taldarix.nightfront.ui.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.processing.Calibration
import com.taldarix.nightfront.processing.FolderPlanItem
import com.taldarix.nightfront.processing.FolderRestorer
import com.taldarix.nightfront.processing.FolderScans
import com.taldarix.nightfront.processing.FolderState
import com.taldarix.nightfront.processing.MosaicRenamed
import com.taldarix.nightfront.processing.ProjectFolder
import com.taldarix.nightfront.processing.ProjectLink
import com.taldarix.nightfront.processing.RestoreArchivedBlock
import com.taldarix.nightfront.processing.RigFolder
import com.taldarix.nightfront.processing.RunPlanTask
import com.taldarix.nightfront.processing.SessionFolders
import com.taldarix.nightfront.ui.BlinkReviewer
import com.taldarix.nightfront.ui.ProcessingGate
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The tab's targets as the folder planner knows them; a target without a name gets no folder. */
internal fun folderTargets(targets: List<TargetConfig>): List<FolderScans.Target> = targets.mapNotNull { t ->
    FolderScans.Target(t.targetId, t.name ?: return@mapNotNull null, t.mosaicId, t.mosaicName, t.category.name,
        t.completedAtUtc != null, t.panelLabel)
}

/** The tab's mosaics, each panel under its label: a folder still named after the label of a panel renamed since carries the rename. */
internal fun mosaicPanels(targets: List<FolderScans.Target>): List<MosaicRenamed> = targets.filter { it.mosaicId != null }.groupBy { it.mosaicId!! }
    .map { (id, panels) -> MosaicRenamed(id, panels.mapNotNull { p -> p.panelLabel?.let { MosaicRenamed.Panel(p.targetId, it, it) } }) }

/** [rig]'s folder plan for [targets]: its lines, the task that carries it out, the rig's completed projects and its Active\ folder. */
internal data class RigFolderPlan(val lines: List<String>, val task: RunPlanTask?, val completed: List<ProjectFolder>, val active: Path?)

/**
 * Plans [rig]'s folders for [targets]: the groups whose folder is still in Completed\ come back out, the
 * folders of targets no longer in the library are set aside, the panel folders of renamed mosaic panels
 * take the panels' new names; or the reason the rig cannot be read.
 */
internal fun planRigFolders(rig: RigFolder, targets: List<FolderScans.Target>, restorer: FolderRestorer = FolderRestorer()): RigFolderPlan {
    val listing = when (val input = Calibration.buildInput(Calibration.ServingRigs(rig), restorer.indexLoader::loadIndex)) {
        is Calibration.ProcessingInput.Unreadable -> return RigFolderPlan(listOf(input.reason), null, emptyList(), null)
        is Calibration.ProcessingInput.Ok -> input.listing
    }
    val links = listing.primary.links
    fun names(link: ProjectLink?, key: String, members: List<FolderScans.Target>) =
        link != null && (link.targetKey == key || members.any { it.targetId != null && it.targetId == link.targetId })
    val uncompleted = targets.filter { !it.completed }.groupBy { it.groupKey }
        .filter { (key, members) -> listing.primary.completed.any { names(links[it.displayName], key, members) } }
        .map { (key, members) -> FolderScans.Uncompleted(members.mapNotNull { it.targetId }, key, members.first().displayName) }
    val deleted = links.values.filter { link -> link.targetKey != null && targets.groupBy { it.groupKey }.none { (key, m) -> names(link, key, m) } }
        .distinctBy { it.targetKey }.map { FolderScans.Deleted(it.targetId, it.targetKey!!, it.targetKey!!) }
    val restores = FolderScans.planRestores(uncompleted, targets, listing)
    val renamed = mosaicPanels(targets)
    val items = restorer.planCarries(renamed, targets, listing) + FolderScans.planFolders(targets, listing, emptyMap()) + FolderScans.planDeleted(deleted, targets, listing) + restores.restores
    val lines = items.map(FolderPlanItem::describe) + restores.notes
    return RigFolderPlan(lines, RunPlanTask(restorer, targets, Calibration.ServingRigs(rig), emptyMap(), deleted, renamed, uncompleted),
        listing.primary.completed, SessionFolders.resolveOutputPath(rig, listing.primary.layout.folderLayout, FolderState.ACTIVE))
}

/**
 * A rig's "Plan folders" button: lists what bringing its project folders in line with the tab's targets
 * does, carries it out on "Run", and offers each completed project back with "Restore".
 */
@Composable
internal fun RigFolders(rig: RigFolder, targets: List<TargetConfig>, reviewer: BlinkReviewer, scope: CoroutineScope) {
    var plan by remember(rig) { mutableStateOf<RigFolderPlan?>(null) }
    val shown = plan
    if (shown == null) {
        TextButton(onClick = { plan = planRigFolders(rig, folderTargets(targets)) }) { Text("Plan folders") }
        return
    }
    Column(Modifier.padding(start = 16.dp)) {
        if (shown.lines.isEmpty()) Text("The folders already match the targets.", style = MaterialTheme.typography.bodySmall)
        shown.lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        Row {
            val task = shown.task
            if (task != null && shown.lines.isNotEmpty()) TextButton(onClick = {
                plan = null
                scope.launch {
                    val run = ProcessingGate.runSuspending("planning the folders of ${rig.name}") { withContext(Dispatchers.IO) { task.run() } }
                    reviewer.showStatus("${rig.name}: ${run.done.size} folder change(s) made" +
                        (if (run.failed.isEmpty()) "" else "; FAILED: ${run.failed.joinToString("; ")}"))
                    run.notices.forEach(reviewer::appendOutput)
                    reviewer.refresh()
                }
            }) { Text("Run") }
            TextButton(onClick = { plan = null }) { Text("Close") }
        }
        val parent = shown.active
        if (parent != null) for (project in shown.completed) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(FolderScans.describe(project), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = {
                    plan = null
                    scope.launch {
                        when (val result = RestoreArchivedBlock(project, FolderRestorer(), FolderPlanItem.RestoreArchived(project, parent)).run()) {
                            is FolderRestorer.RestoreResult.Restored -> reviewer.showStatus(result.item.describe())
                            is FolderRestorer.RestoreResult.Failed -> reviewer.showError(result.reason)
                        }
                        reviewer.refresh()
                    }
                }) { Text("Restore") }
            }
        }
    }
}
