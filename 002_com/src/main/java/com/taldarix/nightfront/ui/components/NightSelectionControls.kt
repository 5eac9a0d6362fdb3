/*
 * Renders the night-selection strip for the analysis screen and a dialog for picking nights,
 * reading and changing state held on the controller from AnalysisState. Each recomposition reads
 * the current selection, listed nights and picked list, and every action goes through the
 * controller: selectByIndex for a count, datePickerOpen to show the dialog, analyzeAll to run, and
 * autoMode to show the picked-files panel. The dialog keeps its checks in local remembered state
 * and hands them to selectDates only when OK is pressed.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.NightLogs
import com.taldarix.nightfront.ninalog.NightSelection
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.RunState
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Time-of-day format for the "Last analyzed" line. */
private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Night selection controls: choose between the most recent nights and a picked set, analyze
 * the selection, or switch to analyzing picked log files.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NightSelectionControls(state: AnalysisState) {
    val controller = state.controller
    // True when state.currentPath() returns a path. It enables Analyze and chooses which helper
    // text shows below the controls.
    val configSelected = state.currentPath() != null
    // Analyze is disabled while the run state is ReadyState, so this button cannot start another
    // analyzeAll in that state.
    val analyzing = controller.state is RunState.ReadyState
    val selection = controller.selection
    val nights = controller.dayRecords
    val pickedNights = controller.getSelectedNightsList()
    // Bumped on every rejected count entry so the field can fall back to the current count.
    var rejectedInputs by remember { mutableIntStateOf(0) }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Use:", style = MaterialTheme.typography.bodyMedium)
            HoverTip("Which nights every chip but Altitude and Moon reads") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Choosing Most recent reuses the current selectedCount, so switching back
                    // from a picked set keeps the count shown in the field rather than a default.
                    RadioButton(
                        selected = selection is NightSelection.MostRecent,
                        onClick = { controller.selectByIndex(controller.selectedCount) },
                    )
                    Text("Most recent", style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The field shows selectedCount as its canonical value and passes the entered text to
            // onCommit. resetToken changes each time an entry is rejected.
            BlurCommitNumberField(
                label = "nights",
                canonicalValue = controller.selectedCount.toString(),
                modifier = Modifier.width(96.dp),
                resetToken = rejectedInputs,
                onCommit = { text ->
                    val count = text.trim().toIntOrNull()
                    if (count != null && count >= 1) {
                        // Only whole numbers of at least 1 get here: " 3 " trims to 3 and selects
                        // three nights, while "0", "-2" or "abc" are rejected. No upper bound is
                        // checked here.
                        controller.selectByIndex(count)
                    } else {
                        // A rejected entry leaves the controller and canonicalValue unchanged, so
                        // the token change is the only new input the field receives.
                        rejectedInputs += 1
                    }
                },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This radio does not change the selection itself; it only opens the dialog. It is
                // disabled when there are no listed nights to choose from.
                RadioButton(
                    selected = selection is NightSelection.Picked,
                    onClick = { controller.datePickerOpen = true },
                    enabled = nights.isNotEmpty(),
                )
                // With three of ten listed nights picked, this reads "Picked nights: 3 of 10";
                // otherwise it shows the plain label.
                Text(
                    if (selection is NightSelection.Picked) {
                        "Picked nights: " + pickedNights.size + " of " + nights.size
                    } else {
                        "Picked nights"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Does the same thing as the Picked radio: it opens the dialog and is disabled when
            // the list is empty.
            HoverTip("Which nights every chip but Altitude and Moon reads") {
                OutlinedButton(
                    onClick = { controller.datePickerOpen = true },
                    enabled = nights.isNotEmpty(),
                ) {
                    Text("Choose nights\u2026")
                }
            }
            HoverTip("Read the selected nights. Nothing is read until you press this") {
                Button(
                    onClick = {
                        // analyzeAll drops the previous result itself before it reads.
                        controller.analyzeAll()
                    },
                    enabled = configSelected && !analyzing,
                ) {
                    Text("Analyze")
                }
            }
            HoverTip("Analyze log files you pick instead") {
                // Flips autoMode, which decides whether PickedFilesPanel is shown below. A second
                // press hides it again.
                OutlinedButton(onClick = { controller.autoMode = !controller.autoMode }) {
                    Text("Choose files\u2026")
                }
            }
            // Nothing is shown until lastRun is set. It is converted in the device's default zone,
            // so a run at 21:05 local time shows as "Last analyzed 21:05".
            val analyzedAt = controller.lastRun
            if (analyzedAt != null) {
                Text(
                    "Last analyzed " + timeFormatter.format(analyzedAt.atZone(ZoneId.systemDefault())),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Text(
            text = if (configSelected) {
                // Joins the selection summary from describeSelection with a fixed sentence
                // reminding that nothing is read before Analyze is pressed.
                NightLogs.describeSelection(selection, pickedNights, nights) +
                    " Every chip but Altitude and Moon reads these nights, only once you press Analyze."
            } else {
                "Save this config to analyze the night logs saved beside it. Choose files\u2026 reads log files you pick."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // The picked-files panel, when shown, sits above the night log panel.
        if (controller.autoMode) {
            PickedFilesPanel(state)
        }
        NightLogPanel(state)
    }

    // The dialog is placed outside the Column and stays open while datePickerOpen is true. Cancel
    // and dismissal both clear that flag.
    if (controller.datePickerOpen) {
        PickNightsDialog(state)
    }
}

/** Dialog listing the nights with a night log; the checked ones become the picked selection. */
@Composable
private fun PickNightsDialog(state: AnalysisState) {
    val controller = state.controller
    val nights = controller.dayRecords
    // The checks are taken from the controller's selected nights when the dialog enters
    // composition. Because the set is remembered, later controller changes do not reset checks
    // while the dialog is open.
    var checked by remember {
        mutableStateOf(controller.getSelectedNightsList().mapTo(HashSet()) { it.night }.toSet())
    }
    // Keys each stored night by its nightDate. A nightDate that throws is stored under a null key,
    // and on duplicate keys the later night replaces the earlier one. The map is empty when
    // dayTable is null.
    val storedNights = controller.dayTable?.nights.orEmpty().associateBy { runCatching { it.nightDate }.getOrNull() }

    // OK is disabled while nothing is checked, so an empty set is never passed to selectDates.
    AlertDialog(
        onDismissRequest = { controller.datePickerOpen = false },
        confirmButton = {
            Button(
                onClick = { controller.selectDates(checked) },
                enabled = checked.isNotEmpty(),
            ) {
                Text("OK")
            }
        },
        dismissButton = {
            TextButton(onClick = { controller.datePickerOpen = false }) {
                Text("Cancel")
            }
        },
        title = { Text("Choose nights") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "Only nights with a night log in the nina-logs folder are listed. Every Analysis chip reads the nights you check.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Column(
                    Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Each toggle builds a new set rather than changing the old one, so assigning
                    // it to the state triggers recomposition.
                    for (night in nights) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = checked.contains(night.night),
                                onCheckedChange = { isChecked ->
                                    checked = if (isChecked) checked + night.night else checked - night.night
                                },
                            )
                            // describeNight receives the stored night with the same date, or null
                            // when no stored night matches.
                            Text(
                                NightLogs.describeNight(night, storedNights[night.night]),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // All checks every listed night. None clears the set, which also disables OK
                    // until something is checked.
                    TextButton(onClick = { checked = nights.mapTo(HashSet()) { it.night }.toSet() }) {
                        Text("All")
                    }
                    TextButton(onClick = { checked = emptySet() }) {
                        Text("None")
                    }
                }
            }
        },
    )
}
