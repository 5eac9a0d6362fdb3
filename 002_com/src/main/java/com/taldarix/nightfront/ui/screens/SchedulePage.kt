/*
 * Draws a schedule page from the state held in a Tab. A row of step tabs, grouped by cadence,
 * writes the chosen step back into tab.setup. That value decides three things: whether a nightly
 * name is pushed to the model, whether a save-failure note appears, and which sub-screen fills the
 * box below. For the nightly plan step, tab.plan then chooses between the schedule view and the
 * plan editor, and both get the same Plan/Editor switcher.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.Cadence
import com.taldarix.nightfront.ui.HelpText2
import com.taldarix.nightfront.ui.PanelKind
import com.taldarix.nightfront.ui.SaveMessages
import com.taldarix.nightfront.ui.ScheduleStep
import com.taldarix.nightfront.ui.Tab
import com.taldarix.nightfront.ui.openOverheadSettings
import com.taldarix.nightfront.ui.components.SegmentedTabRow
import com.taldarix.nightfront.ui.sky.ReservationActions
import com.taldarix.nightfront.mosaic.openView

/** Schedule page: step tabs grouped by cadence, an optional save message and the current step's screen. */
@Composable
fun SchedulePage(tab: Tab, frameEntries: ReservationActions? = null) {
    val showNightlyPlan = tab.setup.showsNightlyPlans
    val hasName = tab.model.hasName
    // This is null unless the nightly plan is showing, the model has a name and naming is enabled.
    // For example, a disabled name gives null.
    val nameToPrompt = if (showNightlyPlan &&
        hasName &&
        tab.model.nameEnabled
    ) {
        tab.model.nameText
    } else {
        null
    }
    // The effect is keyed on all three values, so it runs again whenever any of them changes. When
    // a name exists but is disabled, it calls applyName(null) rather than doing nothing.
    LaunchedEffect(showNightlyPlan, hasName, nameToPrompt) {
        if (showNightlyPlan && hasName) {
            tab.model.applyName(nameToPrompt)
        }
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        // One labelled tab row per cadence group.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Groups follow Cadence.entries order, and each row offers only the steps whose group
            // matches. The wider spacer goes only between groups, never before the first one.
            Cadence.entries.forEachIndexed { index, group ->
                if (index > 0) {
                    Spacer(Modifier.width(24.dp))
                }
                Text(group.label, style = MaterialTheme.typography.labelLarge)
                SegmentedTabRow(
                    options = ScheduleStep.entries.filter { it.group == group },
                    selected = tab.setup,
                    onSelect = { selectTab(tab, it) },
                    label = { tabLabel(it) },
                    tooltip = { tabDescription(it) },
                )
            }
        }
        // A message can appear only on the two plan steps. Every other step gets null, which also
        // drops the spacer above the text.
        val saveMessage = if (tab.setup == ScheduleStep.SeasonalPlan || tab.setup == ScheduleStep.NightlyPlan) {
            SaveMessages.saveFailureMessage(tab.model.editor.saveFailed, false)
        } else {
            null
        }
        if (saveMessage != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                saveMessage,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(12.dp))
        // The switcher is built here once and handed to both nightly plan screens, so each screen
        // decides where to place it.
        val planControls: @Composable () -> Unit = {
            SegmentedTabRow(
                options = PanelKind.entries,
                selected = tab.plan,
                onSelect = { selectPlanMode(tab, it) },
                label = { planModeLabel(it) },
                tooltip = { planModeDescription(it) },
            )
        }
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // tab.plan is read only under NightlyPlan. On the other steps it keeps its value, and
            // that value is ignored.
            when (tab.setup) {
                ScheduleStep.SeasonalSetup -> SeasonalSetupSubScreen(tab)
                ScheduleStep.SeasonalPlan -> SeasonalPlanSubScreen(tab)
                // When the nightly setup screen finishes, it calls back into dismissPlans, which
                // opens the overhead settings for this tab.
                ScheduleStep.NightlySetup -> GaSetupScreen(tab.model, { dismissPlans(tab) })
                ScheduleStep.NightlyPlan -> when (tab.plan) {
                    PanelKind.Plan -> ScheduleScreen(tab.model, planControls, frameEntries)
                    PanelKind.Editor -> PlanEditorScreen(tab.model.editor, planControls)
                }
            }
        }
    }
}

/** Select a schedule step. */
private fun selectTab(tab: Tab, step: ScheduleStep) {
    // The page reads tab.setup both to highlight a tab and to choose the sub-screen, so this one
    // assignment drives both.
    tab.setup = step
}

/** Short tab label for a step. */
private fun tabLabel(step: ScheduleStep): String {
    return step.label
}

/** Plain-language tab description for a step. */
private fun tabDescription(step: ScheduleStep): String {
    // Tooltip text comes from HelpText2 rather than from the step itself, unlike the label.
    return HelpText2.describeStage(step)
}

/** Select a Plan control segment (Plan/Edit). */
private fun selectPlanMode(tab: Tab, mode: PanelKind) {
    // Unlike selectTab, this does not assign the field directly but goes through openView.
    openView(tab, mode)
}

/** Plan control caption. */
private fun planModeLabel(mode: PanelKind): String {
    return mode.label
}

/** Plain-language description for a Plan control segment. */
private fun planModeDescription(mode: PanelKind): String {
    // Tooltips for the Plan/Editor switcher come from HelpText2, in the same way as the step
    // tooltips.
    return HelpText2.describeView(mode)
}

/** Called when the nightly setup screen is done. */
private fun dismissPlans(tab: Tab) {
    openOverheadSettings(tab)
}
