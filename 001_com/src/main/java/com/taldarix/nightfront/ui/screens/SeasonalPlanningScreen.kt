/*
 * Two Compose screens for seasonal planning that both read and write the one `tab.configTargets`
 * object. The Setup screen only edits parameters through that object's setters and keeps no state
 * of its own. The Plan screen starts a run with `startPlanRun()` and then shows the run's state
 * and its outcome from the same object: the spinner, errors, best score, the plan table and
 * timeline, and the score history. A run also depends on the app-wide `ScheduleRunTracker`, so the
 * Plan screen checks it to keep two schedule computations from being started at once.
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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.seasonal.seasonalPlanRows
import com.taldarix.nightfront.planner.EffortLevel
import com.taldarix.nightfront.ui.PlannerTab
import com.taldarix.nightfront.ui.ScheduleRunTracker
import com.taldarix.nightfront.ui.Tooltips
import com.taldarix.nightfront.ui.components.InfoTooltip
import com.taldarix.nightfront.ui.components.LabeledSlider
import com.taldarix.nightfront.ui.components.ScoreHistoryChart
import com.taldarix.nightfront.ui.components.SeasonalPlanTable
import com.taldarix.nightfront.ui.components.SeasonalPlanTimeline
import com.taldarix.nightfront.ui.components.SectionCard
import com.taldarix.nightfront.ui.components.SectionHeader
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Built once at file level and reused on every recomposition. The quoted 'at' is literal text, the
 * month is abbreviated, and the time uses a 12-hour clock with an AM/PM marker in the default
 * locale.
 */
private val LastComputedFormat =
    DateTimeFormatter.ofPattern("MMM d, yyyy 'at' h:mm a")

/** The Setup sub-tab: the seasonal planning parameters. The plan itself is run from the Plan sub-tab. */
@Composable
fun SeasonalSetupSubScreen(tab: PlannerTab) {
    // Every chip's selected state comes from comparing against this object's current values, so
    // the screen always shows what the object holds and has no local copy to fall out of sync.
    val targets = tab.configTargets

    // rememberScrollState keeps the scroll offset across recompositions, so a setter call that
    // redraws the screen does not jump back to the top.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Horizon length
        SectionHeader("Horizon")
        Text(
            "How far ahead to plan. Considers both Active and Planned targets.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only these three horizons can be picked here. If horizonMonths holds any other
            // value, no chip shows as selected. The label picks the singular only for 1, so 1
            // gives "1 month" and 3 gives "3 months".
            listOf(1, 3, 6).forEach { months ->
                FilterChip(
                    selected = targets.horizonMonths == months,
                    onClick = { targets.setHorizonMonths(months) },
                    label = { Text(if (months == 1) "1 month" else "$months months") },
                )
            }
        }

        Text("Twilight Type", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per enum entry, so a new TwilightType entry gets a chip and a tooltip
            // lookup without changes here.
            TwilightType.entries.forEach { twilight ->
                FilterChip(
                    selected = targets.twilightType == twilight,
                    onClick = { targets.setTwilightType(twilight) },
                    label = {
                        InfoTooltip(Tooltips.describeTwilight(twilight)) {
                            // Lowercases the whole enum name, then capitalizes only the first
                            // character. A name such as FOO_BAR becomes "Foo_bar", because
                            // underscores are kept.
                            Text(
                                twilight.name.lowercase()
                                    .replaceFirstChar { it.uppercase() },
                            )
                        }
                    },
                )
            }
        }

        // The range starts at 0.2, so seasonal projections cannot be set to assume less than a
        // fifth of a clear night is spent imaging.
        LabeledSlider(
            label = "Expected Utilization Fraction",
            value = targets.utilizationFraction,
            range = 0.2f..1f,
            endLabels = "Conservative" to "Optimistic",
            steps = 15,
            description = "Share of a clear night spent imaging, for seasonal projections",
            onValueChange = { targets.setUtilizationFraction(it) },
        )

        // How much a Planned target's completion counts against an Active one's.
        LabeledSlider(
            label = "Planned Target Weight",
            value = targets.plannedTargetWeight,
            range = 0f..1f,
            endLabels = "Finish Active first" to "No preference",
            onValueChange = { targets.setPlannedTargetWeight(it) },
        )
        Text(
            "How much a Planned target's completion counts against an Active one's. Lower puts more pressure on finishing Active targets first; 1.0 treats both alike. Planned targets are never blocked outright \u2014 they still take nights when no Active target is up.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )

        // Rewards nearly-complete targets; 0 turns it off.
        LabeledSlider(
            label = "Completion Priority",
            value = targets.completionPriority,
            range = 0f..1f,
            endLabels = "Off" to "Strong",
            description = "Favors nearly finished targets. 0 turns it off",
            onValueChange = { targets.setCompletionPriority(it) },
        )
        Text(
            "Favors finishing nearly-complete targets (0 = off).",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )

        // Same chip pattern as Twilight Type, but labels come from each level's label property and
        // tooltips from Tooltips.describeSearch.
        Text("Effort Level", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            EffortLevel.entries.forEach { effort ->
                FilterChip(
                    selected = targets.effortLevel == effort,
                    onClick = { targets.setEffortLevel(effort) },
                    label = {
                        InfoTooltip(Tooltips.describeSearch(effort)) {
                            Text(effort.label)
                        }
                    },
                )
            }
        }

        // The Run button lives on the Plan sub-tab.
        Text(
            "Run this plan from Seasonal \u203a Plan.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The Plan sub-tab: the Run button and the most recently computed plan's result -- its table and
 *  timeline, plus the score trace when one was recorded. A run starts only from the Run button. */
@Composable
fun SeasonalPlanSubScreen(tab: PlannerTab) {
    // This is the same object the Setup sub-tab edits, so the parameters chosen there are the ones
    // read here.
    val targets = tab.configTargets

    // The status messages, plan and score chart are all stacked in one scrolling column.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A schedule is being computed somewhere other than this tab.
        val isOtherRunning = ScheduleRunTracker.isAnyRunning() && !targets.isRunning
        // Targets from the loaded config are still being resolved.
        val configNotLoadedYet = !targets.targetsResolved

        // The Run button sits next to the best score on one row, both centered vertically.
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // All four conditions must hold. There is no run from this tab, no run elsewhere,
            // targets are resolved, and canRunSeasonalPlan is true. When canRunSeasonalPlan alone
            // is false, the button is disabled and no explanation is shown.
            Button(
                onClick = { targets.startPlanRun() },
                enabled = !targets.isRunning && !isOtherRunning && !configNotLoadedYet &&
                    targets.canRunSeasonalPlan,
            ) {
                // While this tab is running, the button is disabled but shows an 18dp spinner
                // tinted onPrimary so it stays visible on the button color.
                if (targets.isRunning) {
                    CircularProgressIndicator(
                        modifier = Modifier.width(18.dp).height(18.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Running\u2026")
                } else {
                    Text("\u25B6 Run")
                }
            }
            // Shown only when a score exists. It is formatted to three decimals in the default
            // locale, so 0.81234 shows as "Best score: 0.812".
            targets.bestScore?.let { score ->
                Text(
                    "Best score: %.3f".format(score),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // isOtherRunning excludes this tab's own run, so during a local run this message stays
        // hidden and only the spinner appears.
        if (isOtherRunning) {
            Text(
                "A schedule is already being computed in another tab.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Shown while targetsResolved is false; this same flag also keeps the Run button disabled.
        if (configNotLoadedYet) {
            Text(
                "Still resolving targets from the loaded config\u2026",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Shown whenever a message is set, whether or not a plan exists, so an error and the
        // previous plan can appear together.
        targets.errorMessage?.let { message ->
            Text(
                message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        val plan = targets.seasonalPlan
        // With no plan, a fixed 120dp box holds a centered hint instead of the table and timeline.
        if (plan == null) {
            Box(
                modifier = Modifier.fillMaxWidth().height(120.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "No seasonal plan yet. Configure it on Seasonal \u203a Setup, then click Run above.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // The divider separates the Run controls and messages above from the plan's output
            // below.
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            SectionHeader("Plan")
            // If lastComputedEpochSec is null, the suffix is empty and the summary ends at the
            // start date. Otherwise the epoch seconds are shown in the device's current time zone.
            val computedSuffix = targets.lastComputedEpochSec?.let { epochSec ->
                " \u00b7 last computed " +
                    Instant.ofEpochSecond(epochSec).atZone(ZoneId.systemDefault()).format(LastComputedFormat)
            } ?: ""
            // Joins the night count and start date with the suffix. For a 30-night period this
            // reads "30 nights starting <startDate>." followed by " · last computed …" when a time
            // exists.
            Text(
                "${plan.period.nightCount} nights starting ${plan.period.startDate}." + computedSuffix,
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // The table and the timeline share one horizontal scroll position.
            val scrollState = rememberScrollState()
            // Keyed on plan, so the rows are rebuilt only when a different plan is set, not on
            // every recomposition of this screen.
            val rows = remember(plan) { seasonalPlanRows(plan) }
            // The table takes the shared scroll state as its second argument.
            SeasonalPlanTable(rows, scrollState, Modifier.fillMaxWidth())
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            // The timeline takes the shared scroll state as its third argument, after the
            // modifier. Scrolling either one moves both.
            SeasonalPlanTimeline(plan, Modifier.fillMaxWidth(), scrollState)
        }

        // This check is separate from the plan check, so the chart appears whenever history
        // exists, even when no plan has been set yet.
        if (targets.scoreHistory.isNotEmpty()) {
            SectionCard {
                ScoreHistoryChart(
                    "Seasonal Plan Score",
                    targets.scoreHistory,
                    Modifier.fillMaxWidth().height(160.dp),
                )
            }
        }
    }
}
