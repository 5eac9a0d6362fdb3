/*
 * Builds the scrollable setup page for the GA optimizer and the dispatch scorer. It reads every
 * value from one ConfigTargets and writes each edit back through that object's update and apply
 * methods, so the controls keep no copies beyond a few remembered UI flags. GaSetupScreen lays the
 * page out from top to bottom: effort presets, horizon and twilight, mosaic balancing with its
 * hold slider, a read-only night readout, the folded dispatch rules, the objective sliders with
 * the filter preference rules, and the feasibility check. The private helpers turn slider
 * positions into clamped or rescaled values inside updateScoringConfig, and they format ratings,
 * offsets and rule summaries. The filter rule list keeps a remembered selected index that addRule
 * and removeRule adjust together with the list.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.model.LocationZoneResolver
import com.taldarix.nightfront.model.PreferenceCondition
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.scheduling.GaBudget
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.ui.components.CollapsibleSection
import com.taldarix.nightfront.ui.components.HoverTip
import com.taldarix.nightfront.ui.components.ProbabilitySlider
import com.taldarix.nightfront.ui.components.InfoRow
import com.taldarix.nightfront.ui.components.SectionHeader
import com.taldarix.nightfront.ui.horizonNightOptions
import com.taldarix.nightfront.ui.components.describeImagingCounts
import com.taldarix.nightfront.ui.components.describeTargetFilters
import com.taldarix.nightfront.forecast.fiveScaleToRating
import com.taldarix.nightfront.forecast.labelForRating
import com.taldarix.nightfront.forecast.ratingLabel
import com.taldarix.nightfront.forecast.ratingToFiveScale
import com.taldarix.nightfront.forecast.ratingToPercent
import com.taldarix.nightfront.model.FilterPreferenceRule
import com.taldarix.nightfront.model.DispatchRuleWeight
import com.taldarix.nightfront.dispatch.scoring.ScoringCriterion
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import com.taldarix.nightfront.model.FilterType
import androidx.compose.material3.Button
import androidx.compose.ui.text.font.FontWeight
import com.taldarix.nightfront.model.PreferenceAggressiveness
import com.taldarix.nightfront.model.PreferenceComparator
import androidx.compose.material3.TextButton
import com.taldarix.nightfront.dispatch.scoring.ScoringCriteria
import com.taldarix.nightfront.model.DispatchScoringConfig

/**
 * Conditions that get a comparator choice and a 1..8 threshold slider in RuleEditor; rules with
 * any other condition show only the condition, filter and strength chips.
 */
private val SKY_QUALITY_CONDITIONS: Set<PreferenceCondition> =
    setOf(PreferenceCondition.SEEING, PreferenceCondition.TRANSPARENCY)

/**
 * Recomposes from the config passed in, and every control calls a ConfigTargets method rather than
 * holding its own value. When onOpenSystemOverheads is null, the System page button is left out
 * and only the hint text shows.
 */
@Composable
fun GaSetupScreen(
    state: ConfigTargets,
    onOpenSystemOverheads: (() -> Unit)? = null,
) {
    val location = state.location
    // The zone is resolved again only when the location changes, and the formatter is keyed on the
    // zone, so readout times use the location's local clock.
    val zone = remember(location) { LocationZoneResolver.resolveZone(state.location) }
    val timeFormat = remember(zone) { DateTimeFormatter.ofPattern("HH:mm").withZone(zone) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionHeader("Optimization Parameters")
        Text("Effort Level", style = MaterialTheme.typography.bodyMedium)
        // A preset matches only when both the population size and the generation count equal one
        // of its pairs; otherwise ga is null, no chip is selected and the line below shows the
        // custom numbers.
        val ga = GaBudget.findByPopulationAndGenerations(state.populationSize, state.generationCount)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GaBudget.entries.forEach { budget ->
                FilterChip(
                    selected = ga == budget,
                    onClick = { state.applyGaBudget(budget) },
                    label = { Text(budget.name) },
                )
            }
        }
        Text(
            text = if (ga == null) {
                "Custom: population ${state.populationSize}, ${state.generationCount} generations"
            } else {
                "Population ${ga.population}, ${ga.generations} generations"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // The folded state lives only in this composition and is not stored in the config, so it
        // starts closed whenever the screen enters composition.
        var showGaAdvanced by remember { mutableStateOf(false) }
        CollapsibleSection(
            label = "Advanced GA parameters",
            expanded = showGaAdvanced,
            onToggle = { showGaAdvanced = it },
        ) {
            AdvancedGaParameters(state)
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        SectionHeader("Scheduling Criteria")
        Text("Horizon", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip is selected by equality with planNights, and updatePlanNights receives the
            // chosen count unchanged.
            horizonNightOptions.forEach { nights ->
                HoverTip(text = "Nights to plan, limited by what the forecast covers") {
                    FilterChip(
                        selected = state.planNights == nights,
                        onClick = { state.updatePlanNights(nights) },
                        label = { Text("$nights") },
                    )
                }
            }
        }
        // A stored night count that is not among the options leaves every chip unselected, so this
        // note explains that the value is kept until a chip is picked.
        if (!horizonNightOptions.contains(state.planNights)) {
            Text(
                text = "This config asks for ${state.planNights} nights, which is outside " +
                    "what these chips offer. It's kept as-is \u2014 pick a chip to change it.",
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Text(
            text = "Later nights don't change tonight's schedule " +
                "\u2014 they're decoded after it \u2014 but each is " +
                "exported as its own file. Limited by what the chosen " +
                "forecast source covers (72-82h, so often 3).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )

        // Chips select by equality with the stored type; the chosen type also names the twilight
        // rows in the readout below.
        Text("Twilight Type", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TwilightType.entries.forEach { type ->
                FilterChip(
                    selected = state.twilight == type,
                    onClick = { state.updateTwilightType(type) },
                    label = { Text(type.name) },
                )
            }
        }

        // The checkbox drives both the colour of the hold label and whether the hold slider below
        // is enabled.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = state.balanceMosaicPanels,
                onCheckedChange = { state.updateBalanceMosaicPanels(it) },
            )
            Text("Balance time across a mosaic's panels", style = MaterialTheme.typography.bodyMedium)
        }
        Text(
            text = "The optimizer treats a mosaic as one choice and gives the turn to whichever " +
                "panel is furthest behind, so its panels finish together instead of one at a time. " +
                "No effect on a session with no mosaic in it. How long a panel keeps the mount " +
                "before handing on is set below.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )

        // The hand-over threshold is shown and snapped in quarter hours.
        val holdQuarters = (state.ratio * 4f).roundToInt()
        // ratio is treated as hours and rounded to the nearest quarter: 1.3 becomes 5.2, then 5
        // quarters, then 1.25 h here, and the slider thumb is placed at this snapped value.
        val holdHours = holdQuarters / 4.0
        // Under an hour the text shows minutes only, on whole hours it shows hours only, and
        // otherwise both: 2 quarters give "30 min", 8 give "2 h", 5 give "1 h 15 min". Zero
        // quarters is handled separately by the texts below.
        val holdAmount = when {
            holdQuarters < 4 -> "${holdQuarters * 15} min"
            holdQuarters % 4 == 0 -> "${holdQuarters / 4} h"
            else -> "${holdQuarters / 4} h ${(holdQuarters % 4) * 15} min"
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            val holdText = if (holdQuarters == 0) {
                "Hand a panel on as soon as a sibling is further behind"
            } else {
                "Hold a panel until a sibling falls $holdAmount behind"
            }
            Text(
                text = holdText,
                color = if (state.balanceMosaicPanels) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // onValueChange passes the raw float in hours to updateRatio; quarter-hour snapping
        // happens only in how the value is shown above. The range runs from 0 to 8 hours with no
        // steps.
        Slider(
            value = holdHours.toFloat(),
            onValueChange = { state.updateRatio(it) },
            modifier = Modifier.width(420.dp),
            enabled = state.balanceMosaicPanels,
            valueRange = 0f..8f,
        )
        // The explanation switches on the snapped value, so a ratio below one eighth of an hour
        // rounds to zero quarters and gets the zero-hold text.
        Text(
            text = if (holdQuarters == 0) {
                "At zero a panel hands the mount on the moment it stops being the one furthest " +
                    "behind. That keeps the panels closest together, but it is also why a balanced " +
                    "mosaic cannot hold a long window, so it may get less total time \u2014 or none " +
                    "at all \u2014 when another target competes for the same part of the sky."
            } else {
                "A panel keeps imaging until one of its siblings has had $holdAmount " +
                    "less integration than it has. Higher settings mean " +
                    "longer uninterrupted visits and fewer slews, and panels that track each other " +
                    "less closely \u2014 on a single night a panel may wait until tomorrow for its " +
                    "turn. Measured over three nights at a threshold that worked out to roughly " +
                    "1\u20134 h on the test mosaic: about half the slews, visits roughly twice as " +
                    "long, and every panel still served."
            },
            modifier = Modifier.padding(bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Slew, flip, dither and autofocus overheads are set on the System page.",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            if (onOpenSystemOverheads != null) {
                TextButton(onClick = onOpenSystemOverheads) {
                    Text("Open System page")
                }
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        SectionHeader("Night Readout")
        // A missing dark window becomes 0..0, so each row below falls back to a dash and darkHours
        // is zero.
        val darkWindow = state.darkWindow ?: 0L..0L
        // The bounds are epoch seconds: a window from 72000 to 93600 spans 21600 s, shown as 6.0h.
        val darkHours = (darkWindow.last - darkWindow.first) / 3600.0
        // The twilight enum name is lowercased with its first letter capitalised for the row
        // labels.
        val twilightName = state.twilight.name.lowercase().replaceFirstChar { it.uppercase() }
        // Each time shows the local clock plus the zone's offset at that same instant, so a window
        // that crosses a daylight saving change can show two different offsets.
        InfoRow(
            label = "$twilightName twilight start",
            value = if (darkWindow.first > 0) {
                "${timeFormat.format(Instant.ofEpochSecond(darkWindow.first))} (${zoneOffsetText(zone, darkWindow.first)})"
            } else {
                "\u2014"
            },
        )
        InfoRow(
            label = "$twilightName twilight end",
            value = if (darkWindow.last > 0) {
                "${timeFormat.format(Instant.ofEpochSecond(darkWindow.last))} (${zoneOffsetText(zone, darkWindow.last)})"
            } else {
                "\u2014"
            },
        )
        // The length is shown to one decimal place, and only the start is tested to decide whether
        // it appears.
        InfoRow(
            label = "Dark window",
            value = if (darkWindow.first > 0) {
                "%.1fh".format(darkHours)
            } else {
                "\u2014"
            },
        )
        // moonIllumination is read as a fraction: 0.437 is shown as 44%.
        InfoRow(
            label = "Moon illumination",
            value = "%.0f%%".format(state.moonIllumination * 100),
        )
        InfoRow(
            label = "Night date",
            value = state.nightDate.toString(),
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        // The dispatch rules sit in their own collapsible section, which starts folded.
        DispatchRulesEditor(state)
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        SectionHeader("Objective Parameters")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
        ) {
            // Both columns take weight 1f, so they split the row width evenly with 32 dp between
            // them.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Utilization Objective", style = MaterialTheme.typography.titleSmall)
                // The slider works in 0..1, with 0 labelled as per-target and 1 as global.
                ProbabilitySlider(
                    label = "Global vs. Per-Target Weight",
                    value = state.globalWeight,
                    range = 0f..1f,
                    endLabels = "Per-Target" to "Global",
                    onChange = { state.updateGlobalWeight(it) },
                )
                ProbabilitySlider(
                    label = "Completion Priority",
                    value = state.completionPriority,
                    range = 0f..1f,
                    endLabels = "Off" to "Strong",
                    tooltip = "Favors nearly finished targets. 0 turns it off",
                    onChange = { state.updateCompletionPriority(it) },
                )
                Text(
                    text = "Favors finishing nearly-complete targets (0 = off).",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Quality Objective & Filter Selection", style = MaterialTheme.typography.titleSmall)
                // The quality column holds the filter preference rule list and the editor for the
                // selected rule.
                TuningSection(state)
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        // The feasibility panel closes the page, and its check reads the config as it stands when
        // pressed.
        AdvancedSearchSettings(state)
    }
}

// Lists the filter preference rules; clicking a row selects it, and the selected rule is
// edited below the list.
@Composable
private fun FilterPreferenceRulesEditor(state: ConfigTargets) {
    // rules is read on every recomposition, so changes made through the state show up here
    // directly.
    val rules = state.filterPreferenceRules
    // -1 means nothing is selected. The index is remembered with no key, so it survives
    // recompositions but is not tied to any particular rule list.
    val selectedIndex = remember { mutableStateOf(-1) }
    // getOrNull gives null for -1 and for an index past the end, which hides the editor instead of
    // throwing.
    val selectedRule = rules.getOrNull(selectedIndex.value)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Filter Preference Rules", style = MaterialTheme.typography.bodyMedium)
        rules.forEachIndexed { index, rule ->
            val rowBackground = if (index == selectedIndex.value) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                Color.Transparent
            }
            // A click anywhere on the row selects it; the close button inside handles its own
            // click.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(rowBackground)
                    .clickable { selectedIndex.value = index }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(describeConstraint(rule), style = MaterialTheme.typography.bodySmall)
                // The remove handler acts on the list and position this row shows now;
                // selectedIndex is passed in so removeRule can also update the selection that
                // depends on the removed position.
                TextButton(
                    onClick = { removeRule(state, index, selectedIndex) },
                    contentPadding = PaddingValues(0.dp),
                    content = GaSetupScreenSingletons.closeIcon,
                )
            }
            HorizontalDivider()
        }
        TextButton(
            onClick = { addRule(state, selectedIndex) },
            modifier = Modifier.align(Alignment.Start),
            content = GaSetupScreenSingletons.addRuleButton,
        )
        // The editor appears only when selectedRule is non-null.
        if (selectedRule != null) {
            HorizontalDivider()
            // The chips are built from the names of the session's filter definitions, and a rule's
            // preferred filters are matched against FilterType values built the same way.
            val filterTypes = state.session.filterDefinitions.map { FilterType(it.name) }
            // The index is read when the callback runs, so the edit goes to whichever position is
            // selected at that moment.
            RuleEditor(selectedRule, filterTypes) { state.updateFilterPreferenceRule(selectedIndex.value, it) }
        }
    }
}

/**
 * Shows the last feasibility result held by config.nightly, or its error, together with a button
 * that runs the check again.
 */
@Composable
private fun FeasibilityPanel(
    config: ConfigTargets,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Tonight's Feasibility",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            // The check can only start when nothing else is running and the setup is complete
            Button(
                onClick = remember(config) { { config.nightly.checkFeasibility() } },
                enabled = !config.isBusy && config.isConfigured && config.canSchedule,
            ) {
                Text("Check")
            }
        }
        val feasibilityError = config.nightly.feasibilityError
        val report = config.nightly.feasibility
        // An error takes precedence over a report: if both are set, only the error is shown.
        if (feasibilityError != null) {
            Text(
                text = feasibilityError,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        } else if (report == null) {
            Text(
                text = "Checks which targets and filters can actually be imaged on each forecast night. " +
                    "Runs automatically with every schedule; press Check to see it before running one.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // The three lists feed both the summary counts and the bulleted groups below; total is
            // the report's full target count.
            val rejected = report.targetsWithoutDemand()
            val partial = report.completedTargets()
            val blocked = report.infeasibleTargets()
            // The summary turns to the error colour when any of the three lists has an entry.
            val anyIssue = rejected.isNotEmpty() || partial.isNotEmpty() || blocked.isNotEmpty()
            val summary = describeImagingCounts(
                noSlots = rejected.size,
                unfilledFilters = partial.size,
                total = report.targets.size,
                neverLongEnough = blocked.size,
            )
            Text(
                text = summary,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                color = if (anyIssue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A nightCount of 1 reads "1 forecast night checked.", and any other count uses the
            // plural.
            val nightWord = if (report.nightCount == 1) "night" else "nights"
            Text(
                text = "${report.nightCount} forecast $nightWord checked.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Computed once and passed to every group, so each bullet's wording depends on whether
            // any target is in the never-long-enough group.
            val hasBlocked = blocked.isNotEmpty()
            // A group with no entries gets no heading; each non-empty group lists its items as
            // indented bullets.
            if (rejected.isNotEmpty()) {
                Text(
                    text = "No feasible time",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 6.dp),
                )
                rejected.forEach { item ->
                    Text(
                        text = "• ${describeTargetFilters(item, withNoLongRun = hasBlocked)}",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
            if (partial.isNotEmpty()) {
                Text(
                    text = "Partly blocked",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp),
                )
                partial.forEach { item ->
                    Text(
                        text = "• ${describeTargetFilters(item, withNoLongRun = hasBlocked)}",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
            if (blocked.isNotEmpty()) {
                Text(
                    text = "Available, but never long enough",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 6.dp),
                )
                blocked.forEach { item ->
                    Text(
                        text = "• ${describeTargetFilters(item, withNoLongRun = hasBlocked)}",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
        }
    }
}

/**
 * Builds the one-line row summary: the condition with comparator and threshold, then the preferred
 * filters joined by slashes, then the strength label, separated by dots.
 */
private fun describeConstraint(section: FilterPreferenceRule): String {
    // Any comparator other than AT_LEAST is shown as ≤.
    val operator = if (section.comparator == PreferenceComparator.AT_LEAST) "≥" else "≤"
    val condition = when (section.condition) {
        PreferenceCondition.SEEING ->
            "Seeing $operator ${ratingLabel(section.threshold)}"
        PreferenceCondition.TRANSPARENCY ->
            "Transparency $operator ${ratingToPercent(section.threshold)}% (${ratingLabel(section.threshold)})"
        // These two conditions leave the comparator and threshold out of the summary.
        PreferenceCondition.OUTSIDE_ASTRONOMICAL_DARK -> "Outside astronomical dark"
        PreferenceCondition.ALWAYS -> "General (always active)"
        // For MOON the threshold is printed as a plain percent, with no rating conversion.
        PreferenceCondition.MOON -> "Moon illumination $operator ${section.threshold}%"
    }
    // An empty filter set reads "no filters" rather than leaving the segment blank.
    val filters = if (section.preferredFilters.isEmpty()) {
        "no filters"
    } else {
        section.preferredFilters.joinToString("/") { it.name }
    }
    return "$condition · $filters · ${describeQualityLabel(section.aggressiveness)}"
}

/**
 * The enum name is lowercased and capitalised, and qualityBoost is multiplied by 100 and truncated
 * by toInt: both 0.25 and 0.259 show as +25%.
 */
private fun describeQualityLabel(quality: PreferenceAggressiveness): String =
    quality.name.lowercase().replaceFirstChar { it.uppercase() } + " (+" + ((quality.qualityBoost * 100).toInt()) + "%)"

/**
 * value is a 0..5 step from the seeing slider; withSeeingFloor converts it before it is stored.
 */
private fun setSeeingLimit(f: ConfigTargets, value: Int) {
    f.updateScoringConfig { withSeeingFloor(value, it) }
}

/**
 * Clamps to 1..8, the range of the transparency slider, so 0 becomes 1 and 9 becomes 8.
 */
private fun withTransparencyFloor(value: Int, config: DispatchScoringConfig): DispatchScoringConfig =
    config.copy(transparencyFloor = value.coerceIn(1, 8))

private fun setTransparencyLimit(f: ConfigTargets, value: Int) {
    f.updateScoringConfig { withTransparencyFloor(value, it) }
}

/**
 * Called only from the reset button, which is enabled only while a stored scoring config exists.
 */
private fun resetDispatchConfig(f: ConfigTargets) {
    f.resetScoringConfig()
}

// Content of the dispatch rules editor: one weight slider per scoring rule,
// then the thresholds used by the weather rules.
@Composable
private fun ScoringRulesContent(f: ConfigTargets) {
    Text(
        "Read only by \u25b6 Dispatch, which emulates the NINA Target Scheduler. " +
            "The shipped weights are Target Scheduler's own \u2014 change them and " +
            "the plotted point stops being a comparison against what that tool " +
            "would actually have done.",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // Adds up every rule's current weight and divides by 100, so weights of 50, 30 and 20 give a
    // maximum of 1.00.
    val maxPlotted = ScoringCriteria.criteria.sumOf {
        f.getRuleWeight(it.identifier, it.weight)
    } / 100.0
    Text(
        "Scores are summed, not averaged — the most any target can total right " +
            "now is ${"%.2f".format(maxPlotted)}.",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    for (e in ScoringCriteria.criteria) {
        // getRuleWeight gets the criterion's shipped weight as its second argument, and the
        // formula text adds that shipped weight only when the current weight differs from it.
        val weight = f.getRuleWeight(e.identifier, e.weight)
        val formula = (
            e.description +
                if (weight != e.weight) {
                    "  (Target Scheduler: ${e.weight})"
                } else {
                    ""
                }
            )
        Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(e.displayName, style = MaterialTheme.typography.bodyMedium)
                // A weight of zero is written as "off" and dimmed.
                val weightColour = if (weight == 0) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
                val weightText = if (weight == 0) "off" else weight.toString()
                Text(weightText, style = MaterialTheme.typography.bodyMedium, color = weightColour)
            }
            // The slider spans 0..100 with no steps, and applyScoreThreshold rounds the position
            // to a whole weight.
            Slider(
                value = weight.toFloat(),
                onValueChange = { raw -> applyScoreThreshold(f, e, raw) },
                valueRange = 0f..100f,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                formula,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.secondary,
            )
        }
    }

    HorizontalDivider(Modifier.padding(vertical = 6.dp))
    Text(
        "Thresholds for the weather rules",
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        "Each weather rule asks what fraction of a target's remaining window " +
            "tonight fails its threshold — so a target about to lose its hours is " +
            "imaged first. A rule that read only the current bin would score " +
            "every target identically and do nothing.",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Without a stored config, the sliders show the DEFAULT values, and the first change goes
    // through updateScoringConfig.
    val config = f.getScoringConfig() ?: DispatchScoringConfig.DEFAULT
    // Continuous from 0 to 100 with steps 0; LabelledIntSlider rounds the position and
    // applyScoreAdjustment then clamps it to 0..100.
    LabelledIntSlider(
        "Cloud ceiling",
        config.cloudCeilingPct,
        "${config.cloudCeilingPct}%",
        0f..100f,
        0,
        "Bins cloudier than this count as lost to “cloud urgency”.",
        { value -> applyScoreAdjustment(f, value) },
    )
    // The slider position and label are taken from the stored floor on the 0..5 scale. The value
    // passed to setSeeingLimit is therefore on that scale, not a raw seeingFloor.
    LabelledIntSlider(
        "Seeing floor",
        ratingToFiveScale(config.seeingFloor),
        labelForRating(ratingToFiveScale(config.seeingFloor)),
        0f..5f,
        4,
        "Bins with worse seeing than this count as lost to “seeing urgency”.",
        { value -> setSeeingLimit(f, value) },
    )
    // Range 1..8 with 6 steps gives eight whole positions, 1 to 8; the label shows the rating as a
    // percent and as its label.
    LabelledIntSlider(
        "Transparency floor",
        config.transparencyFloor,
        "${ratingToPercent(config.transparencyFloor)}% " +
            "(${ratingLabel(config.transparencyFloor)})",
        1f..8f,
        6,
        "Bins less clear than this count as lost to “transparency urgency”.",
        { value -> setTransparencyLimit(f, value) },
    )
    // Enabled only while a stored config exists; with none, the sliders are already showing
    // DEFAULT.
    TextButton(
        onClick = { resetDispatchConfig(f) },
        enabled = f.getScoringConfig() != null,
    ) { Text("Reset to defaults") }
}

/** The 0..5 seeing step [value] as the stored floor (a forecast rating). */
private fun withSeeingFloor(value: Int, config: DispatchScoringConfig): DispatchScoringConfig =
    config.copy(seeingFloor = fiveScaleToRating(value.toDouble()))

/** Sets [rule]'s weight to the slider position [raw], rounded. */
private fun applyScoreThreshold(f: ConfigTargets, rule: ScoringCriterion, raw: Float) {
    // Removes every existing weight entry for this rule and appends one new entry, so the list
    // holds exactly one for it afterwards; a position of 42.6 is stored as 43.
    f.updateScoringConfig { config ->
        config.copy(ruleWeights = config.ruleWeights.filter { it.ruleId != rule.identifier } + DispatchRuleWeight(rule.identifier, raw.roundToInt()))
    }
}

private fun applyScoreAdjustment(f: ConfigTargets, value: Int) {
    // Clamped to 0..100 so the stored ceiling stays a valid percentage.
    f.updateScoringConfig { it.copy(cloudCeilingPct = value.coerceIn(0, 100)) }
}

/** The zone's UTC offset at [epochSecond], such as "UTC+01:00". */
private fun zoneOffsetText(zone: java.time.ZoneId, epochSecond: Long): String =
    "UTC" + zone.rules.getOffset(Instant.ofEpochSecond(epochSecond)).id.replace("Z", "+00:00")

/**
 * Builds a new list without the entry at index, which has to match the list as it was shown in the
 * row that was clicked.
 */
private fun removeRule(state: ConfigTargets, index: Int, selectedIndex: MutableState<Int>) {
    state.updateFilterPreferenceRules(state.filterPreferenceRules.filterIndexed { i, _ -> i != index })
    // The selection follows its rule: a removed selection clears, a later one moves up.
    if (selectedIndex.value == index) selectedIndex.value = -1 else if (selectedIndex.value > index) selectedIndex.value--
}

/** Adds a rule with the defaults and selects it for editing. */
private fun addRule(state: ConfigTargets, selectedIndex: MutableState<Int>) {
    // The new rule gets PreferenceCondition.SEEING and the rule class's other defaults, and it is
    // appended at the end.
    state.updateFilterPreferenceRules(state.filterPreferenceRules + FilterPreferenceRule(PreferenceCondition.SEEING))
    // The selection is read from the list after the update, so it points at the new rule if
    // updateFilterPreferenceRules has already applied the change.
    selectedIndex.value = state.filterPreferenceRules.lastIndex
}

/** A labelled whole-number slider with its value text and a hint below. */
@Composable
private fun LabelledIntSlider(
    label: String,
    value: Int,
    valueText: String,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    description: String?,
    onChange: (Int) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Text(valueText, style = MaterialTheme.typography.bodyMedium)
        }
        // steps counts the stops between the two ends, so 1..8 with 6 steps and 0..5 with 4 steps
        // give whole-number stops only; the position is rounded before onChange, so steps 0 still
        // yields integers.
        Slider(value = value.toFloat(), onValueChange = { onChange(it.roundToInt()) }, valueRange = range, steps = steps)
        // A null description adds no hint line.
        description?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/** The GA's mutation and crossover probabilities. */
@Composable
private fun AdvancedGaParameters(state: ConfigTargets) {
    // The rates are stored as doubles and shown as floats, and the update methods receive the
    // slider's float unchanged.
    ProbabilitySlider(label = "Mutation probability", value = state.mutationRate.toFloat(), range = 0f..1f, onChange = { state.updateMutationRate(it) })
    ProbabilitySlider(label = "Crossover probability", value = state.crossoverRate.toFloat(), range = 0f..1f, onChange = { state.updateCrossoverRate(it) })
}

/** The quality objective's filter preference rules. */
@Composable
private fun TuningSection(state: ConfigTargets) {
    FilterPreferenceRulesEditor(state)
}

/** Tonight's feasibility of the targets, checked before a schedule is run. */
@Composable
private fun AdvancedSearchSettings(state: ConfigTargets) {
    FeasibilityPanel(state)
}

/** The ▶ Dispatch (Target Scheduler) rule weights and thresholds, folded away until opened. */
@Composable
private fun DispatchRulesEditor(state: ConfigTargets) {
    // The folded state is local to this composition and starts closed.
    var open by remember { mutableStateOf(false) }
    CollapsibleSection("Target Scheduler rules", open, { open = it }) {
        ScoringRulesContent(state)
    }
}

/** Edits one filter preference rule: its condition, comparison and threshold, preferred filters and strength. */
@Composable
private fun RuleEditor(rule: FilterPreferenceRule, filterTypes: List<FilterType>, onChange: (FilterPreferenceRule) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // MOON is left out of the chips, so a rule cannot be switched to it from this editor.
            PreferenceCondition.entries.filter { it != PreferenceCondition.MOON }.forEach { condition ->
                FilterChip(selected = rule.condition == condition, onClick = { onChange(rule.copy(condition = condition)) }, label = { Text(condition.name) })
            }
        }
        // The copy made by a condition chip keeps the old comparator and threshold, and they are
        // only hidden here when the new condition is outside this set.
        if (rule.condition in SKY_QUALITY_CONDITIONS) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = rule.comparator == PreferenceComparator.AT_LEAST,
                    onClick = { onChange(rule.copy(comparator = PreferenceComparator.AT_LEAST)) },
                    label = GaSetupScreenSingletons.atLeastLabel,
                )
                FilterChip(
                    selected = rule.comparator == PreferenceComparator.AT_MOST,
                    onClick = { onChange(rule.copy(comparator = PreferenceComparator.AT_MOST)) },
                    label = GaSetupScreenSingletons.atMostLabel,
                )
            }
            // Eight whole positions from 1 to 8, each labelled with its rating label; the new
            // threshold is sent back through onChange as a copy.
            LabelledIntSlider("Threshold", rule.threshold, ratingLabel(rule.threshold), 1f..8f, 6, null) { onChange(rule.copy(threshold = it)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            filterTypes.forEach { type ->
                val preferred = type in rule.preferredFilters
                // A click toggles membership: a preferred filter is removed from the set, and any
                // other filter is added.
                FilterChip(
                    selected = preferred,
                    onClick = { onChange(rule.copy(preferredFilters = if (preferred) rule.preferredFilters - type else rule.preferredFilters + type)) },
                    label = { Text(type.name) },
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each strength chip's label includes its quality boost, formatted the same way as in
            // the row summary.
            PreferenceAggressiveness.entries.forEach { quality ->
                FilterChip(selected = rule.aggressiveness == quality, onClick = { onChange(rule.copy(aggressiveness = quality)) }, label = { Text(describeQualityLabel(quality)) })
            }
        }
    }
}
