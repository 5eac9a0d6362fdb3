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
import com.taldarix.nightfront.mosaic.AppState
import com.taldarix.nightfront.ui.AnalysisResult
import com.taldarix.nightfront.ui.Stage
import com.taldarix.nightfront.ui.StageGroup
import com.taldarix.nightfront.mosaic.StepDescriptions
import com.taldarix.nightfront.ui.onRefresh
import com.taldarix.nightfront.ui.selectView
import com.taldarix.nightfront.ui.components.SegmentedTabRow

// The Schedule page: a row of stage groups, each with its heading and its segmented
// step controls, followed by the surface of the selected stage.
@Composable
fun SchedulePage(tab: AppState) {
    val nightlyPlanActive = tab.stage.showsNightlyPlans
    val canPlan = tab.app.canShowPlans()
    // Computed only while the nightly plan step is shown, plans are available and a plan has been
    // generated. Otherwise it stays null and currentFingerprintSafe is not called.
    val activeFingerprint = if (nightlyPlanActive && canPlan && tab.app.hasGeneratedPlan()) {
        tab.app.currentFingerprintSafe()
    } else null

    // While a nightly plan step is shown and plans are available, ask the app to open
    // the current fingerprint (null when no plan has been generated yet).
    LaunchedEffect(nightlyPlanActive, canPlan, activeFingerprint) {
        // The effect restarts whenever one of its three keys changes, so a new fingerprint sends a
        // new open request. Outside the nightly plan step, or without plans, nothing is requested.
        if (nightlyPlanActive && canPlan) tab.app.requestOpen(activeFingerprint)
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // One heading and one segmented step row per stage group.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Groups appear left to right in StageGroup declaration order.
            StageGroup.entries.forEachIndexed { groupIndex, group ->
                // A gap between groups, never before the first.
                if (groupIndex > 0) {
                    Spacer(modifier = Modifier.width(24.dp))
                }

                Text(
                    text = group.label,
                    style = MaterialTheme.typography.titleMedium
                )

                // Steps keep their Stage declaration order. A group with no stages gets an empty
                // row.
                val groupSteps = Stage.entries.filter { it.group == group }
                SegmentedTabRow(
                    items = groupSteps,
                    active = tab.stage,
                    onSelect = { stage -> tab.setStage(stage) },
                    labelFor = { it.label },
                    descriptionFor = { stage -> StepDescriptions.describeStep(stage) }
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // The mode tab row handed to the nightly plan surfaces.
        val modeTabs: @Composable () -> Unit = {
            SegmentedTabRow(
                items = AnalysisResult.entries,
                active = tab.view,
                onSelect = { mode -> selectView(tab, mode) },
                labelFor = { mode -> mode.label },
                descriptionFor = { mode -> StepDescriptions.describeMode(mode) }
            )
        }

        androidx.compose.foundation.layout.Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Stage is an enum and this `when` covers every entry, so adding a stage fails to
            // compile until it has a surface here.
            when (tab.stage) {
                Stage.SeasonalSetup -> seasonalSetupSubScreen(tab)
                Stage.SeasonalPlan -> seasonalPlanSubScreen(tab)
                Stage.NightlySetup -> nightlySetupScreen(tab.app) { onRefresh(tab) }
                // The nightly plan step shows the surface of the selected mode.
                Stage.NightlyPlan -> when (tab.view) {
                    // Both mode surfaces receive the same mode row. It is composed only where they
                    // invoke it.
                    AnalysisResult.Plan -> planScreen(tab.app, modeTabs)
                    AnalysisResult.Editor -> planEditorScreen(tab.app, modeTabs)
                }
            }
        }
    }
}
