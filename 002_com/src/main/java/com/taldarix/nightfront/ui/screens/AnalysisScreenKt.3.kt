package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.ConfigMatch
import com.taldarix.nightfront.ninalog.MoonEfficiencyAnalyzer
import com.taldarix.nightfront.ninalog.PlotKind
import com.taldarix.nightfront.ninalog.UnixTime
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.AnalysisStatus
import com.taldarix.nightfront.ui.AnalysisText
import com.taldarix.nightfront.ui.MoonTableRequest
import com.taldarix.nightfront.ui.MoonTableResult
import com.taldarix.nightfront.ui.MoonText
import com.taldarix.nightfront.ui.components.CollapsibleSection
import com.taldarix.nightfront.ui.components.HintTooltip
import com.taldarix.nightfront.ui.components.MoonEfficiencyChart
import com.taldarix.nightfront.ui.components.NumberField
import com.taldarix.nightfront.ui.efficiencyModel
import com.taldarix.nightfront.ui.filterThresholds
import com.taldarix.nightfront.ui.isTableInForce
import com.taldarix.nightfront.ui.keptProfiles
import com.taldarix.nightfront.ui.moonSites
import com.taldarix.nightfront.ui.moonTableConfig
import com.taldarix.nightfront.ui.profileNamed
import com.taldarix.nightfront.ui.siteLatitude
import com.taldarix.nightfront.ui.siteLongitude
import com.taldarix.nightfront.ui.tableContext

@Composable
private fun MoonPage(state: AnalysisState) {
    val controller = state.controller
    // Every status but a finished analysis shows one line and ends the page.
    val structure = when (val status = controller.status) {
        AnalysisStatus.Idle -> {
            Text(
                "Press Analyze to read the sub records; every night they hold is read.",
                style = MaterialTheme.typography.bodyMedium,
            )
            null
        }
        AnalysisStatus.Running -> {
            Text("Reading the sub records\u2026", style = MaterialTheme.typography.bodyMedium)
            null
        }
        is AnalysisStatus.Failed -> {
            Text(status.message, style = MaterialTheme.typography.bodyMedium)
            null
        }
        is AnalysisStatus.Info -> {
            Text(status.message, style = MaterialTheme.typography.bodyMedium)
            null
        }
        is AnalysisStatus.Done -> status
    } ?: return
    val sites = moonSites(state)
    val overall = state.defaultThresholdPercent
    val kept = keptProfiles(state)
    val profileMinEl = state.profileMinElevation
    val freeScheduling = controller.scheduling
    val overheadPolicy = freeScheduling?.overheadPolicy
    val recordCount = state.records.size
    // The model is remembered only on the finished structure, the record count and the kept
    // profiles, so other state it reads refits nothing until one of these three changes.
    val model = remember(structure, recordCount, kept) { efficiencyModel(state) }
    val thresholds = filterThresholds(state)
    // Every input to the analysis is a key, so changing a site, a profile, the elevation floor,
    // the overhead policy or any threshold reruns it. A filter with no threshold of its own uses
    // the default; with the default at 70 and no entry for a filter, that filter is judged at 70.
    val plan = remember(structure, sites, kept, profileMinEl, overheadPolicy, overall, thresholds, model) {
        MoonEfficiencyAnalyzer.analyze(
            structure.records,
            sites,
            kept,
            profileMinEl,
            model,
            overheadPolicy,
            { filter -> thresholds[filter] ?: overall },
        )
    }
    val mutedColor = MaterialTheme.colorScheme.secondary
    Text(
        "Subs' efficiency under the Moon, fitted to a moonlit-sky model; Apply edits the open config.",
        color = mutedColor,
        style = MaterialTheme.typography.bodySmall,
    )
    controller.notice?.let {
        Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
    }
    Text(AnalysisText.summary(structure), color = mutedColor, style = MaterialTheme.typography.bodySmall)
    AnalysisText.skippedNote(plan.skipped)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }
    // The note is told whether a scheduling overhead policy exists. Without scheduling the
    // analysis runs with a null policy.
    MoonText.overheadNote(plan, overheadPolicy != null)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }
    MoonText.coverageNote(plan)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }
    for (warning in structure.warnings) {
        Text(warning, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    // With nothing placed or nothing measured there is nothing to chart. The page ends before the
    // threshold field and the plots.
    if (plan.placedCount == 0) {
        Text("No sub in the records could be placed on the sky.", style = MaterialTheme.typography.bodyMedium)
        return
    }
    if (plan.measuredCount == 0) {
        Text(
            "No sub is measured yet: Processing's review measures them in PixInsight (Siril records none).",
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // Text that is not an integer, including empty text, leaves the default unchanged and bumps
    // this key so the field shows the stored value again.
    var resetKey by remember { mutableStateOf(0) }
    NumberField(
        label = "Default threshold %",
        value = overall.toString(),
        modifier = Modifier.width(200.dp),
        resetKey = resetKey,
        supportingText = "The efficiency a profile with none of its own keeps; the Altitude chip's too",
        onValueChange = { text ->
            val percent = text.toIntOrNull()
            if (percent != null) state.setDefaultThresholdPercent(percent) else resetKey++
        },
    )
    Text(
        "Shading, curves and contour are the model; dots are measured subs.",
        color = mutedColor,
        style = MaterialTheme.typography.bodySmall,
    )
    val latitudes = sites.associateWith { siteLatitude(state, it) }
    val longitudes = sites.associateWith { siteLongitude(state, it) }
    // Each site's horizon pairs its floor, widened to a double, with its horizon profile.
    val horizons = sites.associateWith { site ->
        val (floor, profile) = state.horizonFor(site.id)
        floor.toDouble() to profile
    }
    // Whole seconds since the epoch, truncated by integer division; this value is part of each
    // table request built below.
    val now = UnixTime.fromSeconds(System.currentTimeMillis() / 1000)
    val builder = controller.moonTableBuilder(structure)
    for (plot in plan.plots) {
        HorizontalDivider()
        Text(MoonText.plotTitle(plot), style = MaterialTheme.typography.titleSmall)
        Text(MoonText.plotSummary(plot), color = mutedColor, style = MaterialTheme.typography.bodySmall)
        Text(MoonText.plotDetail(plot), color = mutedColor, style = MaterialTheme.typography.bodySmall)
        // Only profile plots get a threshold field, even when another kind carries a name that
        // matches a profile.
        val profile = profileNamed(state, plot.profileName)?.takeIf { plot.kind == PlotKind.PROFILE }
        if (profile != null) {
            // Keyed on the profile, so a different profile starts with its own counter.
            var profileResetKey by remember(profile) { mutableStateOf(0) }
            NumberField(
                label = "Efficiency threshold %",
                value = MoonText.thresholdValue(profile.thresholdPercent, overall),
                modifier = Modifier.width(200.dp),
                resetKey = profileResetKey,
                supportingText = "The efficiency this profile's curve and table keep; until set, it uses the default",
                onCommit = { text, committed ->
                    if (committed) {
                        // The value is stored only on commit, and text that is not an integer is
                        // passed as null. The bump then makes the field show the stored value.
                        state.setProfileThreshold(profile, text.toIntOrNull())
                        profileResetKey++
                    }
                },
                onValueChange = {},
            )
        }
        state.profileInConfig(plot.profileName)?.let { configured ->
            state.moonTablesSummary(configured)?.let { summary ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        summary,
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Removal acts on the configured profile at every site, not just the ones
                    // charted here.
                    HintTooltip("Remove this profile's moon tables, at every site: its filters then plan with Separation and Width everywhere.") {
                        RemoveMoonTablesButton(controller, state, configured)
                    }
                }
            }
        }
        val request = MoonTableRequest(plot, latitudes, longitudes, plot.subs, horizons, now)
        // Only profile plots ask the builder for tables. Other kinds get a ready result with no
        // table set, so they show neither the building line nor an error.
        val built = if (plot.kind == PlotKind.PROFILE) builder.resultFor(request) else MoonTableResult.Ready(null)
        if (plot.kind == PlotKind.PROFILE) {
            // Builds the moon table again whenever the builder or its request changes.
            LaunchedEffect(builder, request) {
                builder.build(request)
            }
        }
        if (built is MoonTableResult.Building) {
            Text("Building moon table\u2026", color = mutedColor, style = MaterialTheme.typography.bodySmall)
        }
        (built as? MoonTableResult.Failed)?.let {
            Text(
                MoonText.buildError(it.error),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        val ready = built as? MoonTableResult.Ready
        val tableSet = ready?.tables
        if (tableSet != null) {
            if (tableSet.noScaleKnown) {
                Text(
                    "No moon table: no filter's scale is known yet.",
                    color = mutedColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            for (site in tableSet.sites) {
                Text(MoonText.siteNote(site), color = mutedColor, style = MaterialTheme.typography.bodySmall)
            }
            MoonText.tableSetNote(tableSet.notes)?.let {
                Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
            }
        }
        // No tables while building, after a failure, for non-profile plots, or when the set holds
        // none.
        val tables = tableSet?.tables ?: emptyList()
        val context = tableContext(state, plot.profileName, tables)
        // Without tables, a plot is still charted from its model alone, except a missing plot,
        // which gets no chart.
        if (tables.isEmpty() && plot.kind != PlotKind.MISSING) {
            MoonEfficiencyChart(plot, null, Modifier.fillMaxWidth())
        }
        for (table in tables) {
            // A filter shows either its usage or its problem, never both. A filter with neither
            // shows only its chart and rows.
            val usage = ready?.usage?.get(table.filter)
            if (usage != null) {
                HintTooltip("Dark moon-up time a target at the floor can use: the share each rule allows") {
                    MoonUsageDetails(table, usage, mutedColor)
                }
                Text(MoonText.usageSummary(plot, usage), style = MaterialTheme.typography.bodyMedium)
                Text(MoonText.usageShares(usage.shares), style = MaterialTheme.typography.bodyMedium)
            } else {
                ready?.problems?.get(table.filter)?.let {
                    Text(
                        MoonText.problemText(it),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            MoonEfficiencyChart(plot, table, Modifier.fillMaxWidth())
            Text(MoonText.tableSummary(table), style = MaterialTheme.typography.bodySmall)
            val config = moonTableConfig(state, plot.profileName, table.filter)
            for (line in MoonText.configLines(config, table)) {
                Text(line, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
            }
            MoonText.configNote(config, table)?.let {
                Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(MoonText.tableTitle(table), style = MaterialTheme.typography.bodyMedium)
                // A table already in force gets a label in place of the Apply button.
                if (isTableInForce(state, plot.profileName, table)) {
                    Text(
                        "This table is in force.",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic),
                    )
                } else {
                    HintTooltip(MoonText.applyHint(table, plot.currentThreshold, context)) {
                        ApplyMoonTableButton(state, plot, table)
                    }
                }
            }
            // Keyed by plot and table, so each table keeps its own collapsed state; collapsed by
            // default.
            CollapsibleSection(controller, MoonText.tableSectionKey(plot, table), false, MoonText.tableSectionTitle(table)) {
                MoonTableRows(table, mutedColor)
            }
        }
        val absent = plot.configMatch as? ConfigMatch.Absent
        // A binding is previewed only for a profile absent from the config. A present one passes
        // null.
        val binding = absent?.let { state.bindingPreview(it.name) }
        MoonText.addProfileNote(plot, binding)?.let { note ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(note, style = MaterialTheme.typography.bodyMedium)
                val match = plot.configMatch
                // The note can show for a plot that is not absent, but the add button needs the
                // absent match, so it appears only then.
                if (match is ConfigMatch.Absent) {
                    HintTooltip("Add this profile to the open config and bind these filters' rows that have none. Save keeps it") {
                        AddProfileButton(state, match, plot)
                    }
                }
            }
        }
        (plot.configMatch as? ConfigMatch.Present)?.let { present ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shown only when the plot's profile is present in the config, next to the button
                // that sets its threshold there.
                Text(MoonText.thresholdNote(plot.profileName, context), style = MaterialTheme.typography.bodyMedium)
                HintTooltip("Set this in the open config; every filter bound to it moves. Save keeps it") {
                    SetThresholdButton(state, plot, present)
                }
            }
        }
        MoonText.fitNote(plot)?.let {
            Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
        }
        MoonText.suggestionNote(plot)?.let { note ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(note, color = mutedColor, style = MaterialTheme.typography.bodySmall)
                plot.suggestion?.let { suggestion ->
                    HintTooltip(MoonText.suggestionHint(plot.profileName!!, suggestion, context.baseline)) {
                        ApplySuggestionButton(state, plot, suggestion)
                    }
                }
            }
        }
        // Each depth gets its own section, collapsed by default and keyed by plot and depth.
        for (depth in plot.subDepths) {
            CollapsibleSection(controller, MoonText.depthSectionKey(plot, depth), false, MoonText.depthSectionTitle(depth)) {
                SubDepthRows(depth, mutedColor, plot)
            }
        }
    }
}
