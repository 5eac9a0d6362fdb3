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
import com.taldarix.nightfront.processing.FolderState
import com.taldarix.nightfront.processing.SessionFolders
import com.taldarix.nightfront.ui.AdoptLayoutTask
import com.taldarix.nightfront.ui.BlinkReviewer
import com.taldarix.nightfront.ui.CheckLayoutTask
import com.taldarix.nightfront.ui.FolderNotices
import com.taldarix.nightfront.ui.ProcessingGate
import com.taldarix.nightfront.ui.ProjectView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The adoption of the managed layout by [rig]: each project folder at its root moves into Active\ under its own name. */
internal fun adoptPlan(rig: RigScan): BlinkReviewer.Plan {
    val root = rig.view.folder.path
    val active = root.resolve(FolderState.ACTIVE.folderName)
    return BlinkReviewer.Plan(rig.view, rig.view.toSnapshot(), emptyMap(), emptyList(),
        rig.projects.map { it.folder.path }.filter { it.parent == root }.associateWith { active })
}

/** [rig]'s filing layout as a notice, and "Adopt managed layout…" while projects sit outside the status folders. */
@Composable
internal fun RigLayout(rig: RigScan, reviewer: BlinkReviewer, scope: CoroutineScope) {
    val plan = adoptPlan(rig)
    val managed = SessionFolders.isManagedFolder(rig.view.folder.path, rig.view.index.folderLayout)
    var open by remember(rig.view) { mutableStateOf(false) }
    Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(FolderNotices.managedLayoutNotice(managed, managed && plan.pathMap.isNotEmpty()), Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall)
        if (plan.pathMap.isNotEmpty()) TextButton(onClick = { open = !open }) { Text("Adopt managed layout\u2026") }
    }
    if (open) Column(Modifier.padding(start = 32.dp)) {
        plan.pathMap.forEach { (from, to) -> Text("Move ${reviewer.describeFolder(from)} to ${to.fileName}\\", style = MaterialTheme.typography.bodySmall) }
        Row {
            TextButton(onClick = {
                open = false
                scope.launch {
                    ProcessingGate.runSuspending("adopting the managed layout of ${rig.view.folder.name}") {
                        AdoptLayoutTask(plan, plan.pathMap.keys, reviewer).runInScope(scope)
                    }
                }
            }) { Text("Adopt") }
            TextButton(onClick = { open = false }) { Text("Cancel") }
        }
    }
}

/** A project's "Check layout": whether its calibrated frames stand in its mosaic panels' folders; [panels] names each object's panel. */
@Composable
internal fun ProjectLayoutCheck(rig: RigScan, project: ProjectView, panels: Map<String, String>, reviewer: BlinkReviewer, scope: CoroutineScope) {
    Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        reviewer.layoutChecks.firstOrNull { it.project.folder.path == project.folder.path }
            ?.let { Text(it.text, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall) }
        TextButton(onClick = {
            reviewer.setBusy(true)
            scope.launch { CheckLayoutTask(rig.view, reviewer, project, panels).runInScope(this) }
        }) { Text("Check layout") }
    }
}
