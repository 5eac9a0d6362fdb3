package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.SiteGroupPlanner
import com.taldarix.nightfront.ui.LogTextFormatter
import com.taldarix.nightfront.ui.SessionState
import com.taldarix.nightfront.ui.components.blurCommitNumberField
import com.taldarix.nightfront.ui.components.renderAnalysisSection
import com.taldarix.nightfront.ui.horizonAltitude
import com.taldarix.nightfront.ui.toNinaEntries

@Composable
private fun AltitudePage(state: AnalysisState) {
    val controller = state.controller
    // Every phase but DoneState shows its own text and yields null, which ends the page here; only
    // a finished read goes on to build a plan.
    val done =
        when (val phase = controller.phase) {
            SessionState.IdleState -> {
                Text(
                    "Press Analyze to read the sub records; every night they hold is read.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                null
            }

            SessionState.RunningState -> {
                Text(
                    "Reading the sub records…",
                    style = MaterialTheme.typography.bodyMedium,
                )
                null
            }

            is SessionState.NothingToReadState -> {
                Text(
                    phase.note,
                    style = MaterialTheme.typography.bodyMedium,
                )
                null
            }

            is SessionState.FailedState -> {
                Text(
                    phase.message,
                    style = MaterialTheme.typography.bodyMedium,
                )
                null
            }

            is SessionState.DoneState -> phase
        } ?: return
    val subs = state.toNinaEntries()
    val threshold = state.altitudeThreshold
    val mapping = controller.output?.sequenceState
    val plan =
        remember(done, subs, threshold, mapping) {
            // The threshold is held as a percentage and the planner takes a fraction, so 80
            // becomes 0.8.
            SiteGroupPlanner.buildPlan(done.read, subs, threshold / 100.0, mapping)
        }
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    Text(
        "Moonless subs' efficiency against altitude, from every night's sub record; Apply edits the open config.",
        color = secondary,
        style = MaterialTheme.typography.labelSmall,
    )
    controller.searchText?.let { found ->
        Text(
            found,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    Text(
        LogTextFormatter.describeIssues(done),
        color = secondary,
        style = MaterialTheme.typography.labelSmall,
    )
    LogTextFormatter.describeChartedTotals(plan.counts)?.let { totals ->
        Text(
            totals,
            color = secondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // The note's wording depends on whether a sequence mapping came with the output.
    LogTextFormatter.describeUnsafeNote(
        plan.unsafeUnchecked,
        mappingAttached = mapping != null,
    )?.let { note ->
        Text(
            note,
            color = secondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // Each problem from the read is shown in the error colour ahead of any chart.
    done.problems.forEach { problem ->
        Text(
            problem,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // With nothing placed there is nothing to chart, so the page stops before the threshold field.
    if (plan.placed == 0) {
        Text(
            "No sub in the records could be placed on the sky.",
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // Placed subs without a measurement have no efficiency to chart, so the page stops here as
    // well.
    if (plan.measured == 0) {
        Text(
            "No sub is measured yet: Processing's review measures them in PixInsight (Siril records none).",
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // Counts commits, so the field can take the state's value again after each one.
    var submitted by remember { mutableStateOf(0) }
    blurCommitNumberField(
        label = "Efficiency threshold %",
        value = threshold.toString(),
        modifier = Modifier.width(200.dp),
        submitted = submitted,
        supporting =
            "The efficiency every band above the suggested Min Altitude keeps",
    ) { raw ->
        state.updateAltitudeThreshold(raw)
        submitted++
    }
    plan.sites.forEachIndexed { siteIndex, group ->
        val siteName = LogTextFormatter.describeSite(group)
        // Only listed sites have a configured horizon to look up; an unlisted site gets no
        // altitude and counts as having no custom horizon.
        val (altitude, customHorizon) =
            if (group.isListed) {
                horizonAltitude(state, group.site.name)
            } else {
                null to false
            }
        // Listed sites with a custom horizon, and unlisted sites, chart without Apply.
        val belowFloorOnly = group.isListed && !customHorizon
        HorizontalDivider()
        Text(
            LogTextFormatter.describeAltitudeLabel(group),
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            when {
                !group.isListed -> "Not one of this config's sites: charts only."
                customHorizon ->
                    "A custom horizon sets the floor here, not Min Altitude: no Apply."
                else -> "Nothing below the floor was measured, so a suggestion only raises it."
            },
            color = secondary,
            style = MaterialTheme.typography.labelSmall,
        )
        group.filters.forEachIndexed { filterIndex, band ->
            renderAnalysisSection(
                controller = controller,
                label = LogTextFormatter.describeAltitudeWithNight(group, band),
                expanded = siteIndex == 0 && filterIndex == 0,
            ) { columnScope ->
                altitudeSection(
                    band,
                    threshold,
                    altitude,
                    belowFloorOnly,
                    secondary,
                    state,
                    group,
                    siteName,
                    columnScope,
                )
            }
        }
    }
}
