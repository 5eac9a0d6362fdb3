/*
 * Plans where each staged file in a rig's intake folder goes and lets the user decide what happens
 * to each group no project takes, before anything moves. ProcessingBuildJob computes the plan once
 * per rig on the IO dispatcher. A deletion preview from BuildTask is recomputed whenever the plan
 * or the decisions change. Decisions are held in a map keyed by group key; a missing key means
 * Discard. Organize snapshots the decisions, closes the pane and runs PlacingProgressTask under
 * ProcessingGate on the caller's scope, then reports the counts or the error and refreshes.
 */
package com.taldarix.nightfront.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.processing.ImportStaging
import com.taldarix.nightfront.processing.InboxRouting
import com.taldarix.nightfront.processing.InboxRouting.Decision
import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.processing.resolveIntakeDir
import com.taldarix.nightfront.ui.BlinkReviewer
import com.taldarix.nightfront.ui.BuildTask
import com.taldarix.nightfront.ui.PlacingProgressTask
import com.taldarix.nightfront.ui.ProcessingBuildJob
import com.taldarix.nightfront.ui.ProcessingGate
import com.taldarix.nightfront.ui.StatusMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException

/**
 * The Organize step of [rig]'s Inbox (its .intake\ folder): the route plan ([ProcessingBuildJob]) with
 * the frame each project receives, a decision for each group no project takes (create a project, assign
 * it to one, or discard it), what is deleted ([BuildTask]); "Organize" commits it ([PlacingProgressTask]).
 */
@Composable
internal fun InboxOrganizePane(
    rig: RigScan,
    targets: List<ProjectMatcher.TargetRef>,
    reviewer: BlinkReviewer,
    scope: CoroutineScope,
    reservations: List<ReservationConfig> = emptyList(),
    zone: ZoneId = ZoneId.systemDefault(),
    onClose: () -> Unit,
) {
    // Taken once per rig; the plan, the destination text and the placement all use this same
    // snapshot.
    val layout = remember(rig) { rig.view.toSnapshot() }
    // Null while the job runs. Any exception becomes a failed Result, which is shown as text
    // below.
    val planned by produceState<Result<InboxRouting.RoutePlan>?>(null, rig) {
        // The staging holds only the intake folder, with all four lists empty.
        val staging = ImportStaging(resolveIntakeDir(rig.view.folder), emptyList(), emptyList(), emptyList(), emptyList())
        value = runCatching {
            withContext(Dispatchers.IO) { ProcessingBuildJob(rig.projects, layout, rig.view.index, staging, targets, reservations, zone).runSuspend() }
        }
    }
    // Reset when the rig changes.
    var decisions by remember(rig) { mutableStateOf<Map<String, Decision>>(emptyMap()) }
    val small = MaterialTheme.typography.bodySmall
    Column(Modifier.padding(start = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Text returns Unit, so this shows the reading notice and ends the column.
        val result = planned ?: return@Column Text("Reading ${rig.view.folder.name}\\.intake\\…", style = small)
        val plan = result.getOrElse {
            Text("Could not read the Inbox: ${it.message ?: it::class.simpleName}", color = MaterialTheme.colorScheme.error)
            TextButton(onClick = onClose) { Text("Close") }
            return@Column
        }
        // produceState keeps the previous preview while a new one is computed, and is null before
        // the first one finishes.
        val deletion by produceState<InboxRouting.KeptDeletion?>(null, plan, decisions) {
            value = BuildTask({ plan }, decisions).runSuspend()
        }
        Text(plan.summary(), style = MaterialTheme.typography.bodyMedium)
        for (destination in plan.routed) for (frame in destination.frames) {
            Text("${frame.staged.fileName} \u2192 ${destination.project.name}\\${layout.inboxSubfolder}\\", style = small)
        }
        for (transit in plan.transits) for (frame in transit.frames) {
            Text("${frame.staged.fileName} \u2192 Transits\\${transit.folder.fileName}\\", style = small)
        }
        for (group in plan.unroutable) {
            val decision = decisions[group.key] ?: Decision.Discard
            // Keyed on plan and group, so the typed name survives toggling the checkbox and is
            // reused when it is ticked again.
            var name by remember(plan, group.key) { mutableStateOf(group.targetFolderName) }
            var menuOpen by remember(plan, group.key) { mutableStateOf(false) }
            Text("${group.describeObjects} \u00b7 ${group.framesSummary}", style = MaterialTheme.typography.bodyMedium)
            group.hint?.let { Text(it, color = MaterialTheme.colorScheme.tertiary, style = small) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Ticking replaces any decision, including an assignment, with CreateProject using
                // the field's current text; unticking sets Discard.
                Checkbox(decision is Decision.CreateProject, { checked ->
                    decisions = decisions + (group.key to if (checked) Decision.CreateProject(name) else Decision.Discard)
                })
                Text("Create project", style = small)
                // The name always follows the field, but the decision is updated only while the
                // group is set to create a project.
                OutlinedTextField(name, {
                    name = it
                    if (decision is Decision.CreateProject) decisions = decisions + (group.key to Decision.CreateProject(it))
                }, Modifier.weight(1f), enabled = decision is Decision.CreateProject, singleLine = true,
                    label = { Text("Name this project") })
                Box {
                    OutlinedButton(onClick = { menuOpen = true }) {
                        Text((decision as? Decision.AssignTo)?.let { "\u2192 ${it.project.name} \u25be" } ?: "Assign to existing\u2026 \u25be")
                    }
                    DropdownMenu(menuOpen, { menuOpen = false }) {
                        // Picking a project replaces any decision for this group with an
                        // assignment to that project's folder.
                        for (project in rig.projects) DropdownMenuItem(text = { Text(project.folder.name) }, onClick = {
                            decisions = decisions + (group.key to Decision.AssignTo(project.folder))
                            menuOpen = false
                        })
                    }
                }
            }
            // The trim applies only to this preview; the decision keeps the name exactly as typed.
            val where = when (decision) {
                is Decision.AssignTo -> "${decision.project.name}\\${layout.inboxSubfolder}\\"
                is Decision.CreateProject -> "the new project ${decision.name.trim()}\\${layout.inboxSubfolder}\\"
                Decision.Discard -> null
            }
            // A Discard group lists its frames as deleted.
            for (frame in group.frames) Text("${frame.staged.fileName} \u2192 ${where ?: "deleted"}", style = small)
        }
        for (duplicate in plan.duplicates) Text(duplicate.describe, style = small)
        for (refusal in plan.refused) Text("${refusal.staged.fileName}: ${refusal.reason}", style = small)
        deletion?.let { d ->
            if (d.deleted.isNotEmpty()) Text("Deleted from .intake\\: ${d.deleted.joinToString(", ") { it.fileName.toString() }}",
                color = MaterialTheme.colorScheme.error, style = small)
            if (d.kept.isNotEmpty()) Text("Left in .intake\\: ${d.kept.joinToString(", ") { it.fileName.toString() }}", style = small)
        }
        Text(InboxRouting.decisionSummary(plan, decisions), style = small)
        // Read during composition; Organize is disabled while another gated job runs.
        if (ProcessingGate.isBusy) Text(StatusMessages.busyOrganizingNotice(ProcessingGate.currentLabel.orEmpty()), style = small)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The decisions are copied before onClose, so the job uses what was chosen at the
            // click, together with the plan and layout captured with it.
            OutlinedButton(enabled = !ProcessingGate.isBusy, onClick = {
                val chosen = decisions
                onClose()
                scope.launch {
                    try {
                        val done = ProcessingGate.runSuspending("organizing ${rig.view.folder.name}") {
                            // runPlacing receives the withContext block's CoroutineScope.
                            withContext(Dispatchers.IO) { PlacingProgressTask(plan, chosen, layout, reviewer).runPlacing(this) }
                        }
                        // Projects are counted by distinct name, so 5 lights landing in A, A, A,
                        // B, B give "5 light(s) moved into 2 project Inbox(es)". Discarded and
                        // duplicate copies are added into one deleted count.
                        reviewer.showStatus("Organized ${rig.view.folder.name}: ${done.landed.size} light(s) moved into " +
                            "${done.landed.map { it.project.name }.distinct().size} project Inbox(es), " +
                            "${done.transitLanded.size} into Transits\\, " +
                            "${done.createdProjects.size} project(s) created, ${done.discarded.size + done.duplicatesDiscarded.size} staged " +
                            "cop(ies) deleted.")
                        // Each failure goes to the log on its own, after the summary.
                        done.failures.forEach(reviewer::appendLog)
                    } catch (e: Exception) {
                        // Cancellation is rethrown; the finally block still clears the busy text,
                        // but refresh is then skipped.
                        if (e is CancellationException) throw e
                        reviewer.showError("Organizing ${rig.view.folder.name} failed: ${e.message ?: e::class.simpleName}")
                    } finally {
                        // Runs on success, on failure and on cancellation.
                        reviewer.setBusyText(null)
                    }
                    // Reached after success or a reported error.
                    reviewer.refresh()
                }
            }) { Text("Organize") }
            // Closes without acting on any decision.
            TextButton(onClick = onClose) { Text("Cancel") }
        }
    }
}
