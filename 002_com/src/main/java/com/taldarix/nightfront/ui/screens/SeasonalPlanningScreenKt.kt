/*
 * Two Compose screens for one tab's seasonal planning: the setup screen edits the plan settings,
 * and the plan screen runs the plan and shows its results. Both read and write the same
 * `tab.state`, so a setting changed in setup is what the next run uses. A run always goes through
 * `requestRun`, which first asks the user to confirm when the state reports unsaved plans. When a
 * plan exists, it is allocated once per plan instance and drawn as a monthly summary table and a
 * Gantt chart that share one scroll state.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.seasonal.allocate
import com.taldarix.nightfront.scheduler.SearchEffort
import com.taldarix.nightfront.ui.HelpText2
import com.taldarix.nightfront.ui.SaveMessages
import com.taldarix.nightfront.ui.SiteMessages
import com.taldarix.nightfront.ui.SuspendGuard
import com.taldarix.nightfront.ui.Tab
import com.taldarix.nightfront.ui.components.ConfirmDialog
import com.taldarix.nightfront.ui.components.GenerationalChart
import com.taldarix.nightfront.ui.components.HorizonGanttChart
import com.taldarix.nightfront.ui.components.HoverTip
import com.taldarix.nightfront.ui.components.ProbabilitySlider
import com.taldarix.nightfront.ui.components.SeasonalMonthlySummaryTable
import com.taldarix.nightfront.ui.components.SectionCard
import com.taldarix.nightfront.ui.components.SectionHeading
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Gives the month abbreviation, day, four-digit year, then 12-hour time with an AM/PM marker. The
 * month and marker text follow the default locale.
 */
private val timestampFormat = DateTimeFormatter.ofPattern("MMM d, yyyy 'at' h:mm a")

/**
 * Each control writes straight into `tab.state` through its setter and reads its selected or
 * current value back from the same state. Nothing here starts a computation.
 */
@Composable
fun SeasonalSetupSubScreen(tab: Tab) {
    val state = tab.state
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionHeading("Horizon")
        Text(
            "How far ahead to plan, for Active and Planned targets.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )

        // Range selector row
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There are only these three horizon choices. A chip is highlighted only when
            // `horizonMonths` equals its value exactly, so a stored value outside the list leaves
            // no chip selected.
            listOf(1, 3, 6).forEach { months ->
                FilterChip(
                    selected = state.horizonMonths == months,
                    onClick = { state.setHorizonMonths(months) },
                    label = { Text(if (months == 1) "1 month" else "$months months") },
                )
            }
        }

        Text("Twilight Type", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip is built per enum entry, in declaration order.
            TwilightType.entries.forEach { type ->
                FilterChip(
                    selected = state.twilightType == type,
                    onClick = { state.selectTwilightType(type) },
                    label = {
                        HoverTip(HelpText2.describeTwilight(type)) {
                            // Lowercases the whole enum name and capitalises only its first
                            // character, so a name like `FOO_BAR` shows as `Foo_bar`.
                            Text(type.name.lowercase().replaceFirstChar { it.uppercase() })
                        }
                    },
                )
            }
        }

        // Only this slider passes `steps`; the other two sliders use whatever default
        // `ProbabilitySlider` has.
        ProbabilitySlider(
            label = "Expected Utilization Fraction",
            value = state.utilizationFraction,
            range = 0.2f..1f,
            endLabels = "Conservative" to "Optimistic",
            steps = 15,
            tooltip = "Share of a clear night spent imaging, for seasonal projections",
            onChange = { state.setUtilizationFraction(it) },
        )

        ProbabilitySlider(
            label = "Planned Target Weight",
            value = state.plannedTargetWeight,
            range = 0f..1f,
            endLabels = "Finish Active first" to "No preference",
            tooltip = "How much a Planned target's completion counts against an Active one's",
            onChange = { state.setPlannedTargetWeight(it) },
        )

        ProbabilitySlider(
            label = "Completion Priority",
            value = state.completionPriority,
            range = 0f..1f,
            endLabels = "Off" to "Strong",
            tooltip = "Favors nearly finished targets. 0 turns it off",
            onChange = { state.setCompletionPriority(it) },
        )

        Text("Effort Level", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each `SearchEffort` entry gets a chip labelled with its own `label` property rather
            // than its enum name.
            SearchEffort.entries.forEach { effort ->
                FilterChip(
                    selected = state.effort == effort,
                    onClick = { state.selectEffortLevel(effort) },
                    label = {
                        HoverTip(HelpText2.describeSearchEffort(effort)) {
                            Text(effort.label)
                        }
                    },
                )
            }
        }

        // This is a plain pointer to the other sub-screen, since setup changes take effect only
        // when a plan is run there.
        Text(
            "Run this plan from Seasonal \u203a Plan.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The Run button and the stale-plan rerun button share the same enabled rule and both go through
 * `requestRun`. That way the unsaved-plans check can't be skipped from either path.
 */
@Composable
fun SeasonalPlanSubScreen(tab: Tab) {
    val state = tab.state
    // The value is keyed on `sessionId`, so a dialog left open is dropped whenever the tab's
    // session changes.
    var discardPrompt by remember(tab.sessionId) { mutableStateOf(false) }

    // Unsaved plans need confirmation before a run replaces them
    fun requestRun() {
        if (state.hasUnsavedPlans) {
            discardPrompt = true
        } else {
            // Only reached when there is nothing unsaved to lose.
            state.runSeasonalPlan()
        }
    }

    if (discardPrompt) {
        // `onConfirm` closes the dialog before calling `discardPlansAndRun(true)`, so the dialog
        // is not recomposed during the run. The target file name may be null, and the message
        // builder receives it as is.
        ConfirmDialog(
            title = "Plans not saved",
            message = SaveMessages.seasonalPlanMessage(state.targetFile?.name, SaveMessages.PendingAction.RUN),
            confirmLabel = "Discard",
            onConfirm = { discardPrompt = false; state.discardPlansAndRun(true) },
            onDismiss = { discardPrompt = false },
        )
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // `SuspendGuard.isBusy` is shared across tabs. If it is busy while this tab is not
        // running, the computation must belong to another tab, and this tab must wait.
        val otherTabComputing = SuspendGuard.isBusy && !state.isRunning
        val resolvingTargets = !state.targetsResolved

        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Running needs four things together: no run in this tab, no run in another tab,
            // targets already resolved, and the state's own `canRunSeasonal` check.
            Button(
                onClick = { requestRun() },
                enabled = !state.isRunning && !otherTabComputing && !resolvingTargets && state.canRunSeasonal,
            ) {
                // While running, the label is replaced by a small spinner; `onPrimary` keeps it
                // visible on the button's fill.
                if (state.isRunning) {
                    CircularProgressIndicator(
                        modifier = Modifier.width(18.dp).height(18.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Running\u2026")
                } else {
                    Text("\u25b6 Run")
                }
            }
            // The score is shown to three decimals, so 0.84567 reads as 0.846. It is absent until
            // the state holds a best score.
            state.seasonalBestScore?.let { score ->
                Text(
                    "Best score: %.3f".format(score),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // These two notices explain the two disabled-button cases that the user cannot otherwise
        // see.
        if (otherTabComputing) {
            Text(
                "A schedule is already being computed in another tab.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (resolvingTargets) {
            Text(
                "Still resolving targets from the loaded config\u2026",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The error is shown independently of the plan, so it can appear above a plan left over
        // from an earlier run.
        state.seasonalError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        val plan = state.seasonalPlan
        if (plan == null) {
            Box(modifier = Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                Text("No seasonal plan yet; press Run above.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            SectionHeading("Plan")

            // A non-null reason marks the shown plan as out of date. The screen then adds a
            // message and a rerun button, and dims the plan below.
            val staleReason = state.stalePlanReason
            if (staleReason != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        SiteMessages.seasonalPlanMessage(staleReason),
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    FilledTonalButton(
                        onClick = { requestRun() },
                        enabled = !state.isRunning && !otherTabComputing && !resolvingTargets && state.canRunSeasonal,
                    ) {
                        // Falls back to "this site" when no site configuration is loaded.
                        val siteName = state.siteConfig?.let { SiteMessages.siteLabel(it) } ?: "this site"
                        Text("\u25b6 " + SiteMessages.runForMessage(siteName))
                    }
                }
            }

            // The suffix is empty when no computation time is stored. Otherwise the epoch seconds
            // are converted in the system time zone and formatted with `timestampFormat`.
            val lastComputed = state.lastComputedEpochSeconds?.let { secs ->
                " \u00b7 last computed " + Instant.ofEpochSecond(secs).atZone(ZoneId.systemDefault()).format(timestampFormat)
            } ?: ""
            // Summarises the plan's horizon as a night count and a start date, followed by the
            // optional computed-at suffix.
            Text(
                "${plan.horizon.nights} nights starting ${plan.horizon.startDate}.$lastComputed",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )

            // Shared so the summary table and the Gantt chart scroll together
            val ganttScroll = rememberScrollState()
            // `allocate` runs again only when `plan` changes by equality, not on every
            // recomposition.
            val allocations = remember(plan) { allocate(plan) }
            // A stale plan is shown dimmed
            Column(
                modifier = Modifier.alpha(if (staleReason != null) 0.45f else 1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Both components receive `ganttScroll`; giving either one its own scroll state
                // would let their positions drift apart.
                SeasonalMonthlySummaryTable(allocations, ganttScroll, Modifier.fillMaxWidth())
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                HorizonGanttChart(plan, Modifier.fillMaxWidth(), ganttScroll)
            }
        }

        // The score history chart depends only on `seasonalScores`, not on `plan`. It can
        // therefore appear while the placeholder box is showing.
        if (state.seasonalScores.isNotEmpty()) {
            SectionCard {
                GenerationalChart(
                    title = "Seasonal Plan Score",
                    series = state.seasonalScores,
                    yLabel = "Score",
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                )
            }
        }
    }
}
