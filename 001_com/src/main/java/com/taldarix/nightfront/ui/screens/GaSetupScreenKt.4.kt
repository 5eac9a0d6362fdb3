package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.dispatch.plan.rules.ScoreThresholds
import com.taldarix.nightfront.forecast.ForecastFormat
import com.taldarix.nightfront.model.DispatchScoringConfig
import com.taldarix.nightfront.ui.ScoringRulesState

private fun setSeeingLimit(f: ScoringRulesState, value: Int) {
    f.updateScoringConfig { withSeeingFloor(value, it) }
}

/**
 * Clamped to 1..8, the same range as the transparency slider, so a stray value can't be stored
 * outside it.
 */
private fun withTransparencyFloor(value: Int, config: DispatchScoringConfig): DispatchScoringConfig =
    config.copy(transparencyFloor = value.coerceIn(1, 8))

private fun setTransparencyLimit(f: ScoringRulesState, value: Int) {
    f.updateScoringConfig { withTransparencyFloor(value, it) }
}

private fun resetDispatchConfig(f: ScoringRulesState) {
    f.resetScoringConfig()
}

// Content of the dispatch rules editor: one weight slider per scoring rule,
// then the thresholds used by the weather rules.
@Composable
private fun ScoringRulesContent(f: ScoringRulesState) {
    Text(
        "Read only by \u25b6 Dispatch, which emulates the NINA Target Scheduler. " +
            "The shipped weights are Target Scheduler's own \u2014 change them and " +
            "the plotted point stops being a comparison against what that tool " +
            "would actually have done.",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // Each weight is on a 0..100 scale and the rule scores are added, so the ceiling is the weight
    // total over 100. For example, weights of 50, 75 and 100 give 2.25.
    val maxPlotted = ScoreThresholds.thresholds.sumOf {
        f.getRuleWeight(it.key, it.defaultWeight)
    } / 100.0
    Text(
        "Scores are summed, not averaged — the most any target can total right " +
            "now is ${"%.2f".format(maxPlotted)}.",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    for (e in ScoreThresholds.thresholds) {
        val weight = f.getRuleWeight(e.key, e.defaultWeight)
        // The Target Scheduler weight is appended only when the user has moved off it, so an
        // unchanged rule shows the bare formula.
        val formula = (
            e.formula +
                if (weight != e.defaultWeight) {
                    "  (Target Scheduler: ${e.defaultWeight})"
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
                Text(e.label, style = MaterialTheme.typography.bodyMedium)
                // A weight of 0 is shown dimmed as "off" rather than as the number.
                val weightColour = if (weight == 0) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
                val weightText = if (weight == 0) "off" else weight.toString()
                Text(weightText, style = MaterialTheme.typography.bodyMedium, color = weightColour)
            }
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
    // A null config means the user has no override, so the sliders show the defaults. The reset
    // button is enabled only while that override exists.
    val config = f.getScoringConfig() ?: DispatchScoringConfig.defaults()
    LabelledIntSlider(
        "Cloud ceiling",
        config.cloudCeiling,
        "${config.cloudCeiling}%",
        0f..100f,
        0,
        "Bins cloudier than this count as lost to “cloud urgency”.",
        { value -> applyScoreAdjustment(f, value) },
    )
    // The slider position and label are taken from seeingIndex of the stored floor. The value
    // passed to setSeeingLimit is therefore on that 0..5 scale, not a raw seeingFloor.
    LabelledIntSlider(
        "Seeing floor",
        ForecastFormat.seeingIndex(config.seeingFloor),
        ForecastFormat.seeingLabel(ForecastFormat.seeingIndex(config.seeingFloor)),
        0f..5f,
        4,
        "Bins with worse seeing than this count as lost to “seeing urgency”.",
        { value -> setSeeingLimit(f, value) },
    )
    // The stored transparencyFloor is used directly as the slider position. Only the label goes
    // through the percent and text conversions.
    LabelledIntSlider(
        "Transparency floor",
        config.transparencyFloor,
        "${ForecastFormat.transparencyPercent(config.transparencyFloor)}% " +
            "(${ForecastFormat.transparencyLabel(config.transparencyFloor)})",
        1f..8f,
        6,
        "Bins less clear than this count as lost to “transparency urgency”.",
        { value -> setTransparencyLimit(f, value) },
    )
    TextButton(
        onClick = { resetDispatchConfig(f) },
        enabled = f.getScoringConfig() != null,
    ) { Text("Reset to defaults") }
}
