package com.taldarix.nightfront.ui.pages

import com.taldarix.nightfront.ui.ScreenState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.mosaic.StepDescriptions
import com.taldarix.nightfront.mosaic.openView
import com.taldarix.nightfront.ui.Cadence
import com.taldarix.nightfront.ui.PanelKind
import com.taldarix.nightfront.ui.ScheduleStep
import com.taldarix.nightfront.ui.components.SegmentedTabRow
import com.taldarix.nightfront.ui.screens.GaSetupScreen
import com.taldarix.nightfront.ui.screens.PlanEditorScreen
import com.taldarix.nightfront.ui.screens.SeasonalPlanSubScreen
import com.taldarix.nightfront.ui.screens.SeasonalSetupSubScreen

/**
 * The Schedule section: one step row per cadence (seasonal, nightly) and the chosen step's
 * screen; on the nightly plan, the Plan/Editor choice.
 */
@Composable
fun ScheduleScreen(tab: ScreenState) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Cadence.entries.forEachIndexed { index, group ->
                if (index > 0) Spacer(Modifier.width(24.dp))
                Text(group.label, style = MaterialTheme.typography.labelLarge)
                SegmentedTabRow(
                    ScheduleStep.entries.filter { it.group == group },
                    tab.setup,
                    { tab.setup = it },
                    { it.label },
                    tooltip = { StepDescriptions.describeStep(it) },
                )
            }
        }
        val planControls: @Composable () -> Unit = {
            SegmentedTabRow(
                PanelKind.entries,
                tab.plan,
                { openView(tab, it) },
                { it.label },
                tooltip = { StepDescriptions.describeMode(it) },
            )
        }
        // The chosen step's screen.
        when (tab.setup) {
            ScheduleStep.SeasonalSetup -> SeasonalSetupSubScreen(tab)
            ScheduleStep.SeasonalPlan -> SeasonalPlanSubScreen(tab)
            ScheduleStep.NightlySetup -> GaSetupScreen(tab.model)
            ScheduleStep.NightlyPlan -> when (tab.plan) {
                PanelKind.Plan -> com.taldarix.nightfront.ui.screens.ScheduleScreen(tab.model, planControls)
                PanelKind.Editor -> PlanEditorScreen(tab.model.editor, planControls)
            }
        }
    }
}
