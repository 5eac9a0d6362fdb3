/*
 * Renders the overhead insights panel from an OverheadInsightsView, with sections for prediction
 * error, recency and change points, each wrapped in renderAnalysisSection.
 * rememberOverheadInsights caches controller.buildDayReport() and rebuilds it only when one of its
 * keyed inputs changes. ChangePointsSection owns two boolean states: the column's buttons set
 * them, and they decide whether the start-era and discard dialogs are composed. Each dialog keeps
 * its own date text, parses it on every recomposition, and enables its confirm button only for a
 * parsable date. Confirming closes a dialog only when the controller call returns true.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.KindFilter
import com.taldarix.nightfront.ninalog.NightLogReport
import com.taldarix.nightfront.ninalog.OverheadInsightsView
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.AnalysisController
import com.taldarix.nightfront.ui.toGeometry
import java.time.LocalDate

@Composable
fun PredictionErrorSection(logs: AnalysisController, view: OverheadInsightsView) {
    renderAnalysisSection(logs, "Plan against what happened", false) {
        // The controller is passed along because the per-night toggle is stored as a controller
        // flag, not as local state.
        PredictionErrorList(view = view, controller = logs)
    }
}

@Composable
fun RecencySection(logs: AnalysisController, view: OverheadInsightsView) {
    // This title comes from the view, while the other sections use fixed titles.
    renderAnalysisSection(logs, view.recency.title, false) {
        RecencyDetails(view)
    }
}

// The report is rebuilt whenever one of its inputs changes.
@Composable
fun rememberOverheadInsights(state: AnalysisState): OverheadInsightsView? {
    // Each value read here becomes a key for remember below. remember compares keys with equals,
    // and any change makes the next recomposition run buildDayReport again.
    val controller = state.controller
    val table = controller.dayTable
    val values = controller.dailyValues
    val selection = controller.selection
    val control = controller.dayRecords
    // The report also reads the config's four delay fields and its time zone.
    val plan = toGeometry(state)
    // The time zone id is its own key, read from the session's location rather than from the
    // controller.
    val timeline = state.session.location.timezoneId
    // The cached value is returned as is, including null, and is kept until a key changes.
    return remember(table, values, selection, control, plan, timeline) {
        controller.buildDayReport()
    }
}

@Composable
fun ChangePointsSection(state: AnalysisState, view: OverheadInsightsView) {
    val controller = state.controller
    // These flags belong here so that the column's buttons can open a dialog and the dialog's
    // callbacks can close it again.
    val showStartDialog = remember { mutableStateOf(false) }
    val showDiscardDialog = remember { mutableStateOf(false) }
    // The accent is read once and passed down for the column's muted notes.
    val accent = MaterialTheme.colorScheme.secondary

    renderAnalysisSection(controller, "Before and after each change, with the era tools", false) {
        ChangePointsColumn(
            view = view,
            accent = accent,
            controller = controller,
            showStartDialog = showStartDialog,
            showDiscardDialog = showDiscardDialog,
        )
    }

    // The dialog is composed only while its flag is true, so its remembered fields are dropped
    // when it closes and start empty the next time it opens.
    if (showStartDialog.value) {
        StartEraDialog(
            onDismiss = { showStartDialog.value = false },
            onConfirm = { date, note, kind ->
                if (controller.writeEraNote(date, note, kind)) {
                    showStartDialog.value = false
                }
            },
        )
    }
    if (showDiscardDialog.value) {
        DiscardDialog(
            summaryFor = { date -> getEraSummaryFor(controller, date) },
            onDismiss = { showDiscardDialog.value = false },
            onConfirm = { date ->
                if (controller.removeSamples(date)) {
                    showDiscardDialog.value = false
                }
            },
        )
    }
}

/**
 * Returns an empty string when there is no day table, and the dialog then shows an empty line.
 */
private fun getEraSummaryFor(controller: AnalysisController, date: LocalDate): String {
    val table = controller.dayTable ?: return ""
    // The cutoff instant is derived from the table, and the same table is then described up to
    // that cutoff.
    val cutoff = NightLogReport.dateToInstant(date, table)
    return NightLogReport.describeHiddenBefore(table, cutoff)
}

/**
 * The read and the write of the per-night toggle share this key, so both address the same flag. It
 * defaults to false, which means hidden.
 */
private const val PREDICTION_ERROR_EACH_NIGHT_KEY = "prediction error: each night"

@Composable
private fun PredictionErrorList(view: OverheadInsightsView, controller: AnalysisController) {
    val card = view.predictionError
    Text(card.headline, style = MaterialTheme.typography.bodySmall)

    // With no lines, only the headline shows, and there is no toggle.
    if (card.lines.isNotEmpty()) {
        // The flag is read on every recomposition. A click writes its negation back through
        // setFlag.
        val each = controller.flag(PREDICTION_ERROR_EACH_NIGHT_KEY, false)
        OutlinedButton(onClick = { controller.setFlag(PREDICTION_ERROR_EACH_NIGHT_KEY, !each) }) {
            Text(if (each) "Hide each night" else "Show each night")
        }

        if (each) {
            for (line in card.lines) {
                Text(
                    text = line,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
        }
    }
}

@Composable
private fun RecencyDetails(view: OverheadInsightsView) {
    val recency = view.recency
    Text(
        text = recency.note,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.secondary,
    )
    // Each row gives one line that compares recent nights with the current era. With no rows, only
    // the note shows.
    for (entry in recency.rows) {
        Text(
            "${entry.setting} — last nights: ${entry.recent}; since the last change: ${entry.currentEra}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The opt-in is needed for FlowRow and its itemVerticalAlignment parameter.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChangePointsColumn(
    view: OverheadInsightsView,
    accent: Color,
    controller: AnalysisController,
    showStartDialog: MutableState<Boolean>,
    showDiscardDialog: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The empty message and the older-changes note below can both appear when no change is
        // listed but olderChangePoints is above zero.
        if (view.changePoints.isEmpty()) {
            Text("No change recorded yet.", color = accent, style = MaterialTheme.typography.bodySmall)
        }

        view.changePoints.forEach { change ->
            Text(
                change.title,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
            change.lines.forEach { line ->
                Text("  " + line, style = MaterialTheme.typography.bodySmall)
            }
        }

        if (view.olderChangePoints > 0) {
            // This picks the plural ending: a count of 1 gives "1 older change not shown.", and 3
            // gives "3 older changes not shown."
            val noun = if (view.olderChangePoints == 1) "" else "s"
            Text(
                "${view.olderChangePoints} older change$noun not shown.",
                color = accent,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The discard note is shown only when the view carries one.
        view.discardNote?.let { discard ->
            Text(
                discard,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }

        // FlowRow moves the second button to a new line when the width is too narrow for both.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            HoverTip("Mark when your rig changed, so before and after don't mix") {
                // The buttons only flip the dialog flags held by ChangePointsSection. The actual
                // work happens in the dialogs' confirm callbacks.
                FilledTonalButton(onClick = { showStartDialog.value = true }) {
                    Text("Start era")
                }
            }
            HoverTip("Hide older samples; the log copies are kept") {
                FilledTonalButton(onClick = { showDiscardDialog.value = true }) {
                    Text("Discard older")
                }
            }
        }

        // The controller's error text is shown under the tools whenever it is non-null, whichever
        // action set it.
        controller.errorText?.let { ledger ->
            Text(
                ledger,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

@Composable
private fun StartEraDialog(
    onDismiss: () -> Unit,
    onConfirm: (LocalDate, String, KindFilter) -> Unit,
) {
    val dateText = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // The kind starts at EVERYTHING until a radio button or the preset changes it.
    val kind = remember { mutableStateOf(KindFilter.EVERYTHING) }
    // The date is parsed again on every recomposition. A null result disables Start and, for
    // non-blank text, marks the field as an error.
    val date = NightLogReport.parseDate(dateText.value)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            OutlinedButton(
                onClick = {
                    if (date != null) {
                        onConfirm(date, note.value, kind.value)
                    }
                },
                enabled = date != null,
            ) {
                Text("Start")
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Start a new era") },
        text = { StartEraDialogContent(date, dateText, note, kind) },
    )
}

@Composable
private fun StartEraDialogContent(
    date: LocalDate?,
    dateText: MutableState<String>,
    note: MutableState<String>,
    kind: MutableState<KindFilter>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "From this date the chosen measurements start afresh, so a rig change is not " +
                "diluted. Nothing is deleted.",
            style = MaterialTheme.typography.bodySmall,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = dateText.value,
                onValueChange = { dateText.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Date (YYYY-MM-DD)") },
                isError = dateText.value.isNotBlank() && date == null,
                singleLine = true,
            )
            // The picker gets the current text and today's date. It writes its pick into the same
            // text state, so the pick goes through the same parsing as typed input.
            DatePickerButton(dateText.value, LocalDate.now()) { dateText.value = it }
        }

        OutlinedTextField(
            value = note.value,
            onValueChange = { note.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("What changed") },
            singleLine = true,
        )
        // Fills in a common rig change together with the measurements it affects.
        OutlinedButton(
            onClick = {
                note.value = "rotator Mechanical Range Start 0→330°"
                kind.value = KindFilter.SLEW_AND_FLIP
            },
        ) {
            Text("Rotator range preset")
        }

        Text("Which measurements restart", style = MaterialTheme.typography.labelMedium)
        // There is one radio row per KindFilter entry, in declaration order. Selecting a row
        // replaces the single chosen kind.
        for (option in KindFilter.entries) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = kind.value == option, onClick = { kind.value = option })
                Text(option.label, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun DiscardDialog(
    summaryFor: (LocalDate) -> String,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    val discardDateText = remember { mutableStateOf("") }
    // The date follows the same parse-on-recompose rule as the start-era dialog, and it gates the
    // Discard button the same way.
    val date = NightLogReport.parseDate(discardDateText.value)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            OutlinedButton(
                onClick = {
                    if (date != null) {
                        // The date is passed to removeSamples through the section's callback. The
                        // dialog closes only if that call succeeds.
                        onConfirm(date)
                    }
                },
                enabled = date != null,
            ) {
                Text("Discard")
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Discard older samples") },
        text = { DiscardDialogContent(date, discardDateText, summaryFor) },
    )
}

@Composable
private fun DiscardDialogContent(
    date: LocalDate?,
    discardDateText: MutableState<String>,
    summaryFor: (LocalDate) -> String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Measurements before this date stop counting on this page; re-reading the logs will " +
                "not restore them.",
            style = MaterialTheme.typography.bodySmall,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = discardDateText.value,
                onValueChange = { discardDateText.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Discard before (YYYY-MM-DD)") },
                isError = discardDateText.value.isNotBlank() && date == null,
                singleLine = true,
            )
            DatePickerButton(discardDateText.value, LocalDate.now()) { discardDateText.value = it }
        }

        // The summary appears only for a parsable date, and it is recomputed on each recomposition
        // through summaryFor.
        if (date != null) {
            Text(
                summaryFor(date),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
        }
    }
}
