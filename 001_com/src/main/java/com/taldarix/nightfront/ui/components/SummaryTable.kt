/*
 * Renders a planning summary table in Compose: a utilisation line, a column header, then for each
 * target plan a group header followed by that target's filter rows. SummaryTable first builds two
 * maps keyed by Target, one grouping filter summaries and one indexing feasibility entries, then
 * looks each target's plan up in both. Each row's verdict is the target's feasibility entry
 * matched to the filter by name, and FeasibilityCell chooses one of four renderings from that
 * verdict. The column weights in SummaryTableHeader and SummaryRow are listed in the same order so
 * that headers line up over their cells.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.forecast.seeingLabel
import com.taldarix.nightfront.forecast.transparencyLabel
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduling.FeasibilityReport
import com.taldarix.nightfront.scheduling.FilterFeasibility
import com.taldarix.nightfront.collections.IdentityCollections
import com.taldarix.nightfront.scheduling.TargetFeasibility
import com.taldarix.nightfront.scheduling.TargetFilterSummary
import com.taldarix.nightfront.scheduling.TargetPlanSummary
import kotlin.math.roundToInt

/**
 * Both fractions are scaled by 100 and formatted to one decimal with the default locale. A null
 * darkness figure leaves only the scheduled share. Example: darkness 0.4236 and scheduled 0.5 give
 * "42.4% of the night's darkness (50.0% of scheduled time)".
 */
fun utilizationText(darknessUtilization: Double?, scheduledUtilization: Double): String {
    val scheduledPct = scheduledUtilization * 100
    return if (darknessUtilization == null) {
        "Time on sensor: %.1f%% of scheduled time".format(scheduledPct)
    } else {
        val dPct = darknessUtilization * 100
        "Time on sensor: %.1f%% of the night's darkness (%.1f%% of scheduled time)"
            .format(dPct, scheduledPct)
    }
}

@Composable
fun SummaryTable(
    filterSummaries: List<TargetFilterSummary>,
    targetSummaries: List<TargetPlanSummary>,
    darknessUtilization: Double?,
    scheduledUtilization: Double,
    modifier: Modifier = Modifier,
    feasibility: FeasibilityReport? = null,
) {
    // Both maps are looked up with target.plan, so a plan is matched only if it is the key the
    // maps were built with. A plan with no match shows its header with no rows and no badge.
    val filtersByTarget = groupFiltersByKey(filterSummaries)
    val feasibilityByTarget = indexTargetsByKey(feasibility)
    // A null report yields an empty list, so no target can be flagged lockTooShort.
    val unschedulable = feasibility?.unschedulableTargets() ?: emptyList()

    Column(modifier = modifier.fillMaxWidth()) {
        // Time-on-sensor utilisation expressed two ways (vs darkness and scheduled time).
        Text(
            text = utilizationText(darknessUtilization, scheduledUtilization),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(vertical = 4.dp, horizontal = 8.dp)
        )

        SummaryTableHeader()

        targetSummaries.forEach { target ->
            val feas = feasibilityByTarget[target.plan]
            // This is true only when an entry exists and its anySchedulable is false. Without an
            // entry it is false, and schedulable is passed as null below.
            val isUnschedulable = feas?.anySchedulable == false
            // The lock time is too short when the report lists this exact entry as unschedulable.
            val hasNoLockWindow = feas != null && unschedulable.any { it === feas }

            // With no entry, schedulable is null and lockTooShort is false, so the header shows no
            // badge at all.
            TargetGroupHeader(
                plan = target,
                schedulable = if (feas != null) isUnschedulable == false else null,
                lockTooShort = hasNoLockWindow
            )

            // The index restarts for each target and even indices are shaded, so each group's
            // first filter row is always shaded. A target with no filter summaries renders only
            // its header.
            filtersByTarget[target.plan]
                .orEmpty()
                .forEachIndexed { index, summary ->
                    SummaryRow(
                        summary = summary,
                        shaded = index % 2 == 0,
                        feasibility = feas?.findCriterion(summary.filter.name)
                    )
                }
        }
    }
}

/** Filter summaries grouped by the target they were rated against. */
fun groupFiltersByKey(
    filterSummaries: List<TargetFilterSummary>
): Map<Target, List<TargetFilterSummary>> {
    val map = IdentityCollections.newMap<Target, MutableList<TargetFilterSummary>>()
    // getOrPut creates each target's list on first sight, so rows keep the order they had in
    // filterSummaries.
    filterSummaries.forEach { summary ->
        map.getOrPut(summary.target(), { ArrayList() }).add(summary)
    }
    return map
}

/** Target feasibility entries keyed by their target. */
fun indexTargetsByKey(report: FeasibilityReport?): Map<Target, TargetFeasibility> {
    val map = IdentityCollections.newMap<Target, TargetFeasibility>()
    // A later entry with the same key replaces an earlier one. A null report, or null targets,
    // leaves the map empty.
    report?.targets()?.forEach { feas -> map[feas.key] = feas }
    return map
}

/** The criterion verdict for one filter, matched by name. */
fun TargetFeasibility.findCriterion(filterName: String): FilterFeasibility? =
    criteria().firstOrNull { it.criterion.name == filterName }

@Composable
private fun SummaryTableHeader() {
    // The three phrases are joined with spaces into one sentence, passed to infoTip as the text
    // behind the abbreviated "Sch/Exp/Req" label.
    val scheduledHeader = listOf("Frames scheduled /", "expected after cloud /", "still required").joinToString(" ")
    // The weights are 1.2, 1.4, 1.0, 0.9, 0.9, 0.9, 0.5, 0.9 and 1.6 in this order. SummaryRow
    // must use the same sequence or the columns drift apart.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        val headerStyle = MaterialTheme.typography.labelSmall
        Text(
            text = "Filter",
            style = headerStyle,
            modifier = Modifier.weight(1.2f)
        )
        // Only the short label is given as content. The longer scheduledHeader goes in as the text
        // argument.
        infoTip(
            text = scheduledHeader,
            modifier = Modifier.weight(1.4f)
        ) {
            Text("Sch/Exp/Req", style = headerStyle)
        }
        Text(
            text = "Integration",
            style = headerStyle,
            modifier = Modifier.weight(1.0f)
        )
        Text(
            text = "Avg Airmass",
            style = headerStyle,
            modifier = Modifier.weight(0.9f)
        )
        Text(
            text = "Avg Seeing",
            style = headerStyle,
            modifier = Modifier.weight(0.9f)
        )
        Text(
            text = "Avg Transparency",
            style = headerStyle,
            modifier = Modifier.weight(0.9f)
        )
        Text(
            text = "Avg Alt°",
            style = headerStyle,
            modifier = Modifier.weight(0.5f)
        )
        infoTip(
            text = "How well the frames meet your filter preferences, 0–100 %",
            modifier = Modifier.weight(0.9f)
        ) {
            Text("Pref Match", style = headerStyle)
        }
        Text(
            text = "Feasibility",
            style = headerStyle,
            modifier = Modifier.weight(1.6f)
        )
    }
    // The divider is emitted after the Row, directly into the caller's Column, so it spans the
    // full width below the header.
    HorizontalDivider()
}

@Composable
private fun TargetGroupHeader(
    plan: TargetPlanSummary,
    schedulable: Boolean?,
    lockTooShort: Boolean = false,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = plan.plan.name,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f)
            )
            // The unschedulable badge takes precedence, so at most one of the two warnings
            // appears.
            if (schedulable == false) {
                Text(
                    text = "not schedulable",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall
                )
            } else if (lockTooShort) {
                Text(
                    text = "min imaging time never met",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The fraction is scaled and rounded to a whole percent, e.g. 0.876 becomes 88.
            // roundToInt throws for NaN.
            val utilization = (plan.totalUtilization * 100).roundToInt()
            // When anchorGated is set, the check mark follows the percent sign, e.g. "Util 88% ✓".
            val anchorMark = if (plan.anchorGated) " ✓" else ""
            val airmassText = plan.meanAirmass?.let { "%.2f".format(it) } ?: "—"
            // Unlike the per-filter score, this one is read without a null check and always
            // printed as a whole percent.
            val preferenceText = "%d%%".format((plan.meanPreferenceScore * 100).roundToInt())
            Text(
                text = "Util $utilization%$anchorMark · AM $airmassText · Pref $preferenceText",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}


@Composable
private fun SummaryRow(
    summary: TargetFilterSummary,
    shaded: Boolean,
    feasibility: FilterFeasibility?
) {
    // Shaded rows use a lighter tint of the same surfaceVariant as the group header, which uses
    // alpha 0.6 against 0.3 here.
    val background = if (shaded) {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
    } else {
        MaterialTheme.colorScheme.surface
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = background
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val cellStyle = MaterialTheme.typography.bodySmall
            Text(
                text = summary.filter.name,
                style = cellStyle,
                modifier = Modifier.weight(1.2f)
            )
            // The three counts are joined in the header's order, e.g. 12 scheduled, 9 expected, 3
            // required give "12/9/3".
            Text(
                text = listOf(
                    summary.actualFramesScheduled.toString(),
                    summary.estimatedFramesAfterCloud.toString(),
                    summary.estimatedRemainingFrames.toString()
                ).joinToString("/"),
                style = cellStyle,
                modifier = Modifier.weight(1.4f)
            )
            // Integer division drops leftover seconds, e.g. 5430 s gives "1h 30m". Hours are not
            // capped.
            Text(
                text = "${summary.totalIntegrationSeconds / 3600}h ${(summary.totalIntegrationSeconds % 3600) / 60}m",
                style = cellStyle,
                modifier = Modifier.weight(1.0f)
            )
            Text(
                text = summary.meanAirmass?.let { "%.2f".format(it) } ?: "—",
                style = cellStyle,
                modifier = Modifier.weight(0.9f)
            )
            // Averages are rounded to the nearest whole step before the label lookup, e.g. 2.5
            // becomes 3.
            Text(
                text = summary.averagedSeeing?.let { seeingLabel(it.roundToInt()) } ?: "—",
                style = cellStyle,
                modifier = Modifier.weight(0.9f)
            )
            Text(
                text = summary.averagedTransparency?.let { transparencyLabel(it.roundToInt()) } ?: "—",
                style = cellStyle,
                modifier = Modifier.weight(0.9f)
            )
            Text(
                text = summary.meanAltitude?.let { "%.1f".format(it) } ?: "—",
                style = cellStyle,
                modifier = Modifier.weight(0.5f)
            )
            Text(
                text = summary.meanPreferenceScore?.let { "%d%%".format((it * 100).roundToInt()) } ?: "—",
                style = cellStyle,
                modifier = Modifier.weight(0.9f)
            )
            FeasibilityCell(
                summary,
                feasibility,
                modifier = Modifier.weight(1.6f)
            )
        }
    }
}

/**
 * The Feasibility column: a failing criterion's value in the error colour, otherwise
 * the value together with its reason; without a value, whether the filter got any
 * integration time.
 */
@Composable
private fun FeasibilityCell(
    summary: TargetFilterSummary,
    feasibility: FilterFeasibility?,
    modifier: Modifier
) {
    val cellStyle = MaterialTheme.typography.bodySmall
    // A row with no matching criterion shows a plain dash, with no tooltip.
    if (feasibility == null) {
        Text("—", style = cellStyle, modifier = modifier)
        return
    }

    // A null result means the criterion has no value to show. The cell then falls back to the
    // integration-time branches below.
    val valueText = feasibilityValueLabel(feasibility)

    // A failing criterion shows only its value, in the error colour. If a failing criterion has no
    // value, it lands in the same branches as a passing one without a value.
    if (feasibility.isFailing && valueText != null) {
        infoTip(text = valueText, modifier = modifier) {
            Text(
                text = valueText,
                color = MaterialTheme.colorScheme.error,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = cellStyle
            )
        }
    } else if (valueText != null) {
        // Value and reason read together in one cell.
        val combined = "$valueText · ${feasibilityStatusLabel(feasibility)}"
        // The combined string is used both as tooltip text and as the visible cell, which may be
        // cut off with an ellipsis.
        infoTip(text = combined, modifier = modifier) {
            Text(
                text = combined,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = cellStyle
            )
        }
    } else if (summary.totalIntegrationSeconds == 0) {
        // This branch is reached only when there is no value label and zero integration seconds.
        // Any nonzero time shows the check mark instead.
        Text(
            text = "available, not used",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = modifier,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = cellStyle
        )
    } else {
        Text(
            text = "✓",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = modifier,
            style = cellStyle
        )
    }
}
