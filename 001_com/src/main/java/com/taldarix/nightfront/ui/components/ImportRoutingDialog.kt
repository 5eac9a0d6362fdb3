/*
 * Shows a staged-import route plan in a desktop dialog and collects one decision per routed object
 * group: create a project, assign to an existing one, or discard. ImportRoutingDialog keeps the
 * per-group decisions and typed names in state maps keyed by group key, and resets them whenever a
 * new plan arrives. It re-validates every create-project name on each recomposition. GroupCard
 * renders one group and reports edits back through onName and onDecision. Import hands the caller
 * a snapshot of the decisions, and DuplicatesSection lists the files that were already imported.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.taldarix.nightfront.processing.DirectoryErrors
import com.taldarix.nightfront.processing.ImportRouter
import com.taldarix.nightfront.processing.ManagedFolders
import com.taldarix.nightfront.processing.Project

/**
 * Import routing: every routed object group gets a card with a single decision —
 * create a project from the group, assign it to an existing project, or leave it
 * unticked so its staged copies are discarded.
 */
@Composable
fun ImportRoutingDialog(
    plan: ImportRouter.RoutePlan,
    projects: List<Project>,
    layout: ImportRouter.RigLayout,
    refusedNote: String? = null,
    onCancel: () -> Unit,
    onImport: (Map<String, ImportRouter.ProjectChoice>) -> Unit,
) {
    // No entry means the group is unticked (discarded).
    val choices = remember(plan) {
        // Keyed on plan, so a new plan starts with every group undecided. Entries can also hold an
        // explicit Discard, after an untick or Unassign, so a discard is either a missing key or a
        // Discard value.
        mutableStateMapOf<String, ImportRouter.ProjectChoice>()
    }
    // Seeded from each group's targetName. Names live apart from choices, so a typed name survives
    // switching to assign or discard and back again.
    val names = remember(plan) {
        mutableStateMapOf<String, String>().apply {
            plan.routed.forEach { put(it.key, it.targetName) }
        }
    }
    // The directory listing is read once per plan, not on every keystroke. If listing throws, an
    // empty list is used and the dialog still opens.
    val existing = remember(plan) {
        runCatching { DirectoryErrors.list(layout) }.getOrDefault(emptyList())
    }
    // Recomputed on every recomposition from the current choices. Only groups set to CreateProject
    // can carry a message. RoutingSummary.check wins, and DirectoryErrors.find is consulted only
    // when check returns null.
    val nameErrors = plan.routed.associate { group ->
        val choice = choices[group.key]
        group.key to when (choice) {
            is ImportRouter.ProjectChoice.CreateProject -> {
                // The parent folder for the new project comes from the rig, its completed folder
                // and the sanitized frames of the group. The candidate folder is that path plus
                // the trimmed name.
                val path = ManagedFolders.resolve(
                    layout.rig(),
                    layout.completedFolder(),
                    ManagedFolders.sanitize(group.frames),
                )
                // Validates choice.name, which is the name stored in the decision. It tracks the
                // text field only because onName rewrites CreateProject choices.
                ImportRouter.RoutingSummary.check(choice.name, layout, path)
                    ?: DirectoryErrors.find(choice.name, existing, path.resolve(choice.name.trim()))
                        ?.let { DirectoryErrors.describe(choice.name, it) }
            }
            else -> null
        }
    }

    // Drives the Import button label. A value of 0 switches the label to the discard wording.
    val count = ImportRouter.RoutingSummary.count(plan, choices)
    // The title counts routed plus duplicate lights. For example, 3 routed and 1 duplicate gives
    // "Import — 4 lights copied to …".
    DialogWindow(
        onCloseRequest = onCancel,
        state = rememberDialogState(width = 980.dp, height = 700.dp),
        title = "Import — ${plan.routedLights + plan.duplicateLights} " +
            "${if (plan.routedLights + plan.duplicateLights == 1) "light" else "lights"} " +
            "copied to ${layout.rig().root}\\.intake\\",
    ) {
        // Re-applies the colour scheme already in scope, so the dialog window uses the same theme
        // as the caller.
        MaterialTheme(colorScheme = MaterialTheme.colorScheme) {
            Surface(color = MaterialTheme.colorScheme.background) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        plan.headline,
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Null notes are dropped and the rest are joined with three spaces. With no
                    // notes the text is empty and the line is omitted.
                    val meta = listOfNotNull(plan.note, refusedNote).joinToString("   ")
                    if (meta.isNotBlank()) {
                        Text(
                            meta,
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Shown only when at least one staged file is a duplicate.
                    if (plan.duplicates.isNotEmpty()) DuplicatesSection(plan)
                    HorizontalDivider()
                    // weight(1f) gives the group list all remaining height and makes it scroll, so
                    // the footer row stays on screen however many groups there are.
                    Column(
                        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Shown when the plan has no routed groups. Only duplicates or the
                        // headline remain.
                        if (plan.routed.isEmpty()) {
                            Text(
                                "Every light routes to a project.",
                                color = MaterialTheme.colorScheme.secondary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        plan.routed.forEach {
                            // An undecided group is shown as Discard, and a missing name as an
                            // empty field.
                            GroupCard(
                                group = it,
                                projects = projects,
                                layout = layout,
                                decision = choices[it.key] ?: ImportRouter.ProjectChoice.Discard,
                                name = names[it.key] ?: "",
                                nameError = nameErrors[it.key],
                                onName = { new ->
                                    names[it.key] = new
                                    if (choices[it.key] is ImportRouter.ProjectChoice.CreateProject) {
                                        // Only a group already set to create gets its stored
                                        // choice replaced, so the validated and submitted name
                                        // always matches the field. Assigned and discarded groups
                                        // just remember the text.
                                        choices[it.key] = ImportRouter.ProjectChoice.CreateProject(new)
                                    }
                                },
                                onDecision = { choice -> choices[it.key] = choice },
                            )
                        }
                    }
                    HorizontalDivider()
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The summary is rebuilt from the live choices map, so it changes as soon
                        // as any card decision changes.
                        Text(
                            ImportRouter.RoutingSummary.describePlan(plan, choices),
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Pushes Cancel and Import to the right edge, after the summary.
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = onCancel) { Text("Cancel") }
                        // Import stays disabled while any project name is rejected.
                        Button(
                            onClick = { onImport(choices.toMap()) },
                            enabled = nameErrors.values.all { it == null },
                        ) {
                            // With every group discarded the button still calls onImport, now with
                            // no create or assign entries.
                            Text(
                                if (count == 0) "Discard the staged copies"
                                else "Import $count ${if (count == 1) "light" else "lights"}",
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DuplicatesSection(plan: ImportRouter.RoutePlan) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            "${plan.duplicates.size} of the staged " +
                "${if (plan.duplicates.size == 1) "file has" else "files have"} already been imported:",
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodySmall,
        )
        // Caps the duplicate list at 240 dp so a long list cannot push the group cards off screen.
        Box(modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
            val scroll = rememberScrollState()
            Column(
                modifier = Modifier.verticalScroll(scroll).fillMaxWidth().padding(end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                plan.duplicates.forEach {
                    Text(
                        "· ${it.projectName}",
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Shares the list's scroll state, so the indicator follows the same position the user
            // scrolls.
            ScrollIndicator(scroll)
        }
    }
}

@Composable
private fun GroupCard(
    group: ImportRouter.ObjectGroup,
    projects: List<Project>,
    layout: ImportRouter.RigLayout,
    decision: ImportRouter.ProjectChoice,
    name: String,
    nameError: String?,
    onName: (String) -> Unit,
    onDecision: (ImportRouter.ProjectChoice) -> Unit,
) {
    // Both flags come from the single decision value, so a group can never be both creating and
    // assigned.
    val createFromGroup = decision is ImportRouter.ProjectChoice.CreateProject
    val assignedTo = (decision as? ImportRouter.ProjectChoice.AssignTo)?.project
    // Card-local state, remembered without a key. It only controls whether the assign menu is
    // showing.
    var menuOpen by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(group.title, style = MaterialTheme.typography.titleSmall)
                Text(
                    group.summary,
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            group.matchReason?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (group.isMosaic) {
                Text(
                    "One project folder for all ${group.panels.size} panels — " +
                        "each panel keeps its own folder under Originals\\.",
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Unchecked whenever the group is assigned or discarded. Ticking it replaces
                    // any assignment with CreateProject using the current field text, and
                    // unticking always sets Discard.
                    Checkbox(
                        checked = createFromGroup,
                        onCheckedChange = { checked ->
                            onDecision(
                                if (checked) ImportRouter.ProjectChoice.CreateProject(name)
                                else ImportRouter.ProjectChoice.Discard,
                            )
                        },
                    )
                    Text("Create project", style = MaterialTheme.typography.bodyMedium)
                }
                // Editable only while creating. Text typed before is kept and reused if the box is
                // ticked again.
                OutlinedTextField(
                    value = name,
                    onValueChange = onName,
                    modifier = Modifier.weight(1f),
                    enabled = createFromGroup,
                    label = { Text("Name this project") },
                    supportingText = if (nameError != null) {
                        { Text(nameError) }
                    } else {
                        // With no error the supporting slot stays empty, so the field does not
                        // reserve space for a message.
                        null
                    },
                    isError = nameError != null,
                    singleLine = true,
                )
                Text(
                    "or",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                Box {
                    // The label shows the assigned project's name, or a prompt when no project is
                    // assigned.
                    OutlinedButton(onClick = { menuOpen = true }) {
                        Text(
                            if (assignedTo != null) "→ ${assignedTo.name} ▾"
                            else "Assign to existing… ▾",
                        )
                    }
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                    ) {
                        // Offered only while assigned. Unassign sets Discard rather than going
                        // back to create.
                        if (assignedTo != null) {
                            DropdownMenuItem(
                                text = { Text("Unassign") },
                                onClick = {
                                    onDecision(ImportRouter.ProjectChoice.Discard)
                                    menuOpen = false
                                },
                            )
                        }
                        // Choosing a project replaces any create decision, which also disables the
                        // name field.
                        projects.forEach { project ->
                            DropdownMenuItem(
                                text = { Text(project.name) },
                                onClick = {
                                    onDecision(ImportRouter.ProjectChoice.AssignTo(project))
                                    menuOpen = false
                                },
                            )
                        }
                    }
                }
            }
            // Used only in the discard wording, to choose singular or plural. For example, 1 gives
            // "the 1 staged copy … is discarded".
            val staged = group.stagedFiles.size
            // The three branches follow the decision. Assign is checked first, but the two can't
            // both be set.
            val destination = if (assignedTo != null) {
                "moves into ${assignedTo.name}\\${layout.lightsFolder}\\"
            } else if (createFromGroup) {
                "creates ${layout.rig().root}\\${name.trim()}\\${layout.lightsFolder}\\ — " +
                    "the name you confirm here is the folder, not the header text"
            } else {
                "unticked — the $staged staged ${if (staged == 1) "copy" else "copies"} in " +
                    "${layout.rig().root}\\.intake\\ ${if (staged == 1) "is" else "are"} discarded; the " +
                    "${if (staged == 1) "original" else "originals"} in the download folder " +
                    "${if (staged == 1) "is" else "are"} left alone, so this group is offered again on the next import"
            }
            Text(
                destination,
                modifier = Modifier.padding(PaddingValues(start = 28.dp)),
                color = if (!createFromGroup && assignedTo == null) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.secondary
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
