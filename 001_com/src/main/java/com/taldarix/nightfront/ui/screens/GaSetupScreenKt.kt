package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.j
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.model.LocationZoneResolver
import com.taldarix.nightfront.model.PreferenceCondition
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.scheduling.GaBudget
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.ui.components.CollapsibleSection
import com.taldarix.nightfront.ui.components.InfoTooltip
import com.taldarix.nightfront.ui.components.LabeledSlider
import com.taldarix.nightfront.ui.components.ReadoutRow
import com.taldarix.nightfront.ui.components.SectionHeader
import com.taldarix.nightfront.ui.horizonNightOptions
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

private val SKY_QUALITY_CONDITIONS: Set<PreferenceCondition> =
    setOf(PreferenceCondition.SEEING, PreferenceCondition.TRANSPARENCY)

/**
 * Every control reads from and writes to the shared config state, so nothing edited here needs a
 * separate save step.
 */
@Composable
fun GaSetupScreen(
    state: ConfigTargets,
    onOpenSystemOverheads: (() -> Unit)? = null,
) {
    val location = state.buildLocation()
    // Keyed on the built location, so the zone lookup runs again only when that value stops
    // comparing equal, not on every recomposition.
    val zone = remember(location) { LocationZoneResolver.resolveZone(state.buildLocation()) }
    // Rebuilt only when the zone changes. All readout times below are formatted in the location's
    // zone, not the device's.
    val timeFormat = remember(zone) { DateTimeFormatter.ofPattern("HH:mm").withZone(zone) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionHeader("Optimization Parameters")
        Text("Effort Level", style = MaterialTheme.typography.bodyMedium)
        // Null when the stored population and generation counts match no preset. No chip is then
        // selected and the counts are shown as custom.
        val ga = GaBudget.fromCounts(state.dismissedCount, state.panelCount)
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
                "Custom: population ${state.dismissedCount}, ${state.panelCount} generations"
            } else {
                "Population ${ga.population}, ${ga.generations} generations"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // Local view state only. It is not written to the config and resets when the screen leaves
        // composition.
        var showGaAdvanced by remember { mutableStateOf(false) }
        CollapsibleSection(
            label = "Advanced GA parameters",
            checked = showGaAdvanced,
            onCheckedChange = { showGaAdvanced = it },
        ) {
            AdvancedGaParameters(state)
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        SectionHeader("Scheduling Criteria")
        Text("Horizon", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            horizonNightOptions.forEach { nights ->
                InfoTooltip(text = "Nights to plan, limited by what the forecast covers") {
                    FilterChip(
                        selected = state.planNights == nights,
                        onClick = { state.updatePlanNights(nights) },
                        label = { Text("$nights") },
                    )
                }
            }
        }
        // A night count outside the chip options is left untouched. This note explains why no chip
        // is highlighted.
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

        Text("Twilight Type", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TwilightType.entries.forEach { type ->
                FilterChip(
                    selected = state.twilightType == type,
                    onClick = { state.updateTwilightType(type) },
                    label = { Text(type.name) },
                )
            }
        }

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
        // Display and slider both use the ratio snapped to quarter hours: a ratio of 1.3 gives
        // 5.2, which rounds to 5 quarters, or 1.25 h. The raw slider position still goes to
        // updateRatio unchanged.
        val holdHours = holdQuarters / 4.0
        // Under one hour shows minutes only (2 quarters reads "30 min"). Whole hours drop the
        // minutes (8 reads "2 h"). Anything else is mixed (5 reads "1 h 15 min").
        val holdAmount = when {
            holdQuarters < 4 -> "${holdQuarters * 15} min"
            holdQuarters % 4 == 0 -> "${holdQuarters / 4} h"
            else -> "${holdQuarters / 4} h ${(holdQuarters % 4) * 15} min"
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Zero quarters gets its own wording because "falls 0 min behind" would misdescribe an
            // immediate hand-over.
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
        // The range is 0 to 8 hours. The slider is disabled rather than hidden when balancing is
        // off, so the stored threshold stays visible and is kept.
        Slider(
            value = holdHours.toFloat(),
            onValueChange = { state.updateRatio(it) },
            modifier = Modifier.width(420.dp),
            enabled = state.balanceMosaicPanels,
            valueRange = 0f..8f,
        )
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
            // The link to the System page appears only when the caller supplies a handler.
            // Otherwise just the note is shown.
            if (onOpenSystemOverheads != null) {
                j.c(onOpenSystemOverheads) {
                    Text("Open System page")
                }
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        SectionHeader("Night Readout")
        val darkWindow = state.darkWindow
        // The window bounds are epoch seconds. A span of 30600 s reads as 8.5 h.
        val darkHours = (darkWindow.last - darkWindow.first) / 3600.0
        // Lower-cases the enum name and then capitalises its first letter for the labels.
        val twilightName = state.twilightType.name.lowercase().replaceFirstChar { it.uppercase() }
        // A bound of zero or less is treated as not computed and shown as a dash.
        ReadoutRow(
            label = "$twilightName twilight start",
            value = if (darkWindow.first > 0) {
                "${timeFormat.format(Instant.ofEpochSecond(darkWindow.first))} (${zoneOffsetText(zone, darkWindow.first)})"
            } else {
                "\u2014"
            },
        )
        ReadoutRow(
            label = "$twilightName twilight end",
            value = if (darkWindow.last > 0) {
                "${timeFormat.format(Instant.ofEpochSecond(darkWindow.last))} (${zoneOffsetText(zone, darkWindow.last)})"
            } else {
                "\u2014"
            },
        )
        // Only the start bound is checked here. The span is shown whenever the start is positive.
        ReadoutRow(
            label = "Dark window",
            value = if (darkWindow.first > 0) {
                "%.1fh".format(darkHours)
            } else {
                "\u2014"
            },
        )
        // Illumination is a fraction, so 0.42 is shown as "42%".
        ReadoutRow(
            label = "Moon illumination",
            value = "%.0f%%".format(state.moonIllumination * 100),
        )
        ReadoutRow(
            label = "Night date",
            value = state.nightDate.toString(),
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        DispatchRulesEditor(state)
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        SectionHeader("Objective Parameters")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
        ) {
            // Both objective columns take weight 1, so they split the row width equally.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Utilization Objective", style = MaterialTheme.typography.titleSmall)
                LabeledSlider(
                    label = "Global vs. Per-Target Weight",
                    value = state.globalWeight,
                    valueRange = 0f..1f,
                    endLabels = "Per-Target" to "Global",
                    onValueChange = { state.updateGlobalWeight(it) },
                )
                LabeledSlider(
                    label = "Completion Priority",
                    value = state.completionPriority,
                    valueRange = 0f..1f,
                    endLabels = "Off" to "Strong",
                    description = "Favors nearly finished targets. 0 turns it off",
                    onValueChange = { state.updateCompletionPriority(it) },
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
                TuningSection(state)
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        AdvancedSearchSettings(state)
    }
}
