package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.components.CollapsibleSection
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.model.PreferenceAggressiveness
import com.taldarix.nightfront.model.PreferenceComparator
import com.taldarix.nightfront.model.PreferenceCondition
import com.taldarix.nightfront.ui.components.SummaryFormatter
import com.taldarix.nightfront.forecast.ForecastFormat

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
                onClick = remember(config) { { config.checkFeasibility() } },
                enabled = !config.isBusy && config.isConfigured && config.canSchedule,
            ) {
                Text("Check")
            }
        }
        val feasibilityError = config.label
        val report = config.primaryOptics
        // An error message takes precedence, so a stale report is hidden whenever config.label is
        // non-null; the hint text shows only when there is neither an error nor a report.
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
            val rejected = report.rejectedTargets
            val partial = report.partialTargets
            val blocked = report.blockedTargets
            // Any non-empty list turns the summary line the error colour, including when only
            // partial targets exist.
            val anyIssue = rejected.isNotEmpty() || partial.isNotEmpty() || blocked.isNotEmpty()
            val summary = SummaryFormatter.format(
                rejectedCount = rejected.size,
                partialCount = partial.size,
                totalTargets = report.targets.size,
                blockedCount = blocked.size,
            )
            Text(
                text = summary,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                color = if (anyIssue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Only a count of exactly 1 is singular, so 0 reads "0 forecast nights checked."
            val nightWord = if (report.nightCount == 1) "night" else "nights"
            Text(
                text = "${report.nightCount} forecast $nightWord checked.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Computed once for all three lists, so when any target is blocked, the rejected and
            // partial entries also carry their reasons, not just the blocked ones.
            val hasBlocked = blocked.isNotEmpty()
            if (rejected.isNotEmpty()) {
                Text(
                    text = "No feasible time",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 6.dp),
                )
                rejected.forEach { item ->
                    Text(
                        text = "• ${SummaryFormatter.format(item, withReason = hasBlocked)}",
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
                        text = "• ${SummaryFormatter.format(item, withReason = hasBlocked)}",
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
                        text = "• ${SummaryFormatter.format(item, withReason = hasBlocked)}",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
        }
    }
}

private fun describeConstraint(section: CollapsibleSection): String {
    // Any comparator other than AT_LEAST is shown as "≤".
    val operator = if (section.comparator == PreferenceComparator.AT_LEAST) "≥" else "≤"
    val condition = when (section.condition) {
        // The seeing threshold is stored as a percent and is converted to a seeing value before it
        // is labelled. Transparency is labelled straight from the percent, followed by its
        // category.
        PreferenceCondition.SEEING ->
            "Seeing $operator ${ForecastFormat.getSeeingSpecificLabel(ForecastFormat.getSeeingValueFromPercent(section.thresholdPercent))}"
        PreferenceCondition.TRANSPARENCY ->
            "Transparency $operator ${ForecastFormat.getTransparencyPercentLabel(section.thresholdPercent)}% (${ForecastFormat.getTransparencyCategoryLabel(section.thresholdPercent)})"
        PreferenceCondition.OUTSIDE_ASTRONOMICAL_DARK -> "Outside astronomical dark"
        PreferenceCondition.ALWAYS -> "General (always active)"
    }
    // An empty filter set is spelled out, so the joined field is never blank between the
    // separators.
    val filters = if (section.allowedFilterTypes.isEmpty()) {
        "no filters"
    } else {
        section.allowedFilterTypes.joinToString("/") { it.label }
    }
    // The output has the form "condition · filters · quality", for example "Outside astronomical
    // dark · no filters · …".
    return "$condition · $filters · ${describeQualityLabel(section.qualityLabel)}"
}

/**
 * The enum name is capitalised and the boost shown as a whole percent, truncated toward zero. For
 * example, a name HIGH with a boost of 0.255 gives "High (+25%)".
 */
private fun describeQualityLabel(quality: PreferenceAggressiveness): String =
    quality.name.lowercase().replaceFirstChar { it.uppercase() } + " (+" + ((quality.qualityBoost * 100).toInt()) + "%)"
