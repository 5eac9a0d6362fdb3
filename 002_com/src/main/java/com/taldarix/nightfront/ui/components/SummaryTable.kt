/*
 * Renders a Compose table of a schedule's frames grouped by target, with one row per filter
 * summary under each target's header row. SummaryTable first builds two lookups from its flat
 * inputs: frames bucketed by target, and the optional feasibility report keyed by target. It then
 * walks targetSummaries in order, so a target with frames but no entry in that list is never
 * shown. Each filter row's feasibility cell is matched to the report entry by filter name. The
 * header row and each data row use the same padding, spacing and column weights, which is what
 * keeps the columns aligned.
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
import com.taldarix.nightfront.scheduler.FeasibilityReport
import com.taldarix.nightfront.scheduler.FilterFeasibility
import com.taldarix.nightfront.scheduler.TargetFeasibility
import com.taldarix.nightfront.scheduler.TargetFilterSummary
import com.taldarix.nightfront.scheduler.TargetPlanSummary
import com.taldarix.nightfront.forecast.ratingLabel
import com.taldarix.nightfront.model.Target
import kotlin.math.roundToInt

/** Time-on-sensor line: share of the night's darkness when known, else of the scheduled time. */
fun timeOnSensorLabel(darknessUtilization: Double?, scheduledUtilization: Double): String =
    when (darknessUtilization) {
        // Utilizations arrive as fractions and are scaled by 100. For example, a null darkness
        // value with a scheduled value of 0.4567 reads "Time on sensor: 45.7% of scheduled time".
        null -> "Time on sensor: %.1f%% of scheduled time".format(scheduledUtilization * 100)
        else -> "Time on sensor: %.1f%% of the night's darkness (%.1f%% of scheduled time)"
            .format(darknessUtilization * 100, scheduledUtilization * 100)
    }

/**
 * Buckets summaries by target. LinkedHashMap keeps targets in first-seen order, and each bucket
 * keeps input order. Grouping relies on Target's equals and hashCode. Empty input gives an empty
 * map.
 */
fun groupFramesByTarget(
    filterSummaries: List<TargetFilterSummary>,
): Map<Target, MutableList<TargetFilterSummary>> {
    val grouped = LinkedHashMap<Target, MutableList<TargetFilterSummary>>()
    for (s in filterSummaries) {
        val key = s.target
        // A bucket is created only the first time a target appears, so no target maps to an empty
        // list.
        var bucket = grouped[key]
        if (bucket == null) {
            bucket = ArrayList()
            grouped.put(key, bucket)
        }
        bucket.add(s)
    }

    return grouped
}

/** Keys the report's target entries by their target. */
fun indexFilterSummaries(feasibility: FeasibilityReport?): Map<Target, TargetFeasibility> {
    val byTarget = LinkedHashMap<Target, TargetFeasibility>()
    // A null report or null target list gives an empty map. If two entries share a target, put
    // keeps the later one.
    feasibility?.targets?.forEach { byTarget.put(it.target, it) }
    return byTarget
}

/** Finds the entry for the filter of the given name in a target's feasibility. */
fun findItemByName(feasibility: TargetFeasibility, name: String): FilterFeasibility? =
    feasibility.filters.firstOrNull { it.filterPlan.filter.name == name }

/**
 * Summary table grouping scheduled frames by target, headed by the
 * time-on-sensor line and a column header row.
 */
@Composable
fun SummaryTable(
    filterSummaries: List<TargetFilterSummary>,
    targetSummaries: List<TargetPlanSummary>,
    darknessUtilization: Double?,
    scheduledUtilization: Double,
    modifier: Modifier = Modifier,
    feasibility: FeasibilityReport? = null,
) {
    // These lookups are rebuilt on every composition of SummaryTable.
    val grouped = groupFramesByTarget(filterSummaries)
    val feasibilityByTarget = indexFilterSummaries(feasibility)
    // A null report yields no infeasible targets, so no header is marked as locked.
    val feasibilityTargets: List<TargetFeasibility> = feasibility?.infeasibleTargets() ?: emptyList()

    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = timeOnSensorLabel(darknessUtilization, scheduledUtilization),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        )
        SummaryHeaderRow()
        targetSummaries.forEach { s ->
            val feas = feasibilityByTarget[s.target]
            // This stays null when the report has no entry for the target, and the header then
            // shows no schedulability label.
            val feasible: Boolean? = feas?.isFeasibleLongEnough()
            // Targets whose minimum imaging time was never met.
            val locked = feas != null && feasibilityTargets.any { it === feas }
            // When a target is both unschedulable and locked, the header shows only "not
            // schedulable", because that branch is checked first.
            TargetGroupHeader(s, feasible, locked)
            // A target with no frames still gets its header, just with no rows under it.
            val frames = grouped[s.target] ?: emptyList()
            // The index restarts for each target, so the first row of every group is shaded and
            // shading alternates from there.
            frames.forEachIndexed { idx, frame ->
                SummaryRow(frame, shaded = idx % 2 == 0, feasibility = feas?.let { findItemByName(it, frame.filterPlan.filter.name) }, target = feas)
            }
        }
    }
}

@Composable
private fun SummaryHeaderRow() {
    // This padding and 8.dp spacing must match SummaryRow for the columns to line up.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The weights sum to 9.3, and each column takes its share of the width left after spacing.
        // For example, Filter gets 1.2/9.3 of it.
        ColumnHeader("Filter", tip = "The filter these frames use", modifier = Modifier.weight(1.2f))
        ColumnHeader(
            "Sch/Exp/Req",
            tip = "Frames scheduled / expected after cloud / still required",
            modifier = Modifier.weight(1.4f),
        )
        ColumnHeader("Integration", tip = "Exposure time scheduled through this filter", modifier = Modifier.weight(1f))
        ColumnHeader("Avg Airmass", tip = "Mean airmass of its slots; lower is better, 1 is overhead", modifier = Modifier.weight(0.9f))
        ColumnHeader("Avg Seeing", tip = "Mean forecast seeing over its slots; \u2014 without a forecast", modifier = Modifier.weight(0.9f))
        ColumnHeader("Avg Transparency", tip = "Mean forecast transparency over its slots; \u2014 without a forecast", modifier = Modifier.weight(0.9f))
        ColumnHeader("Avg Alt\u00b0", tip = "Mean altitude of its slots, in degrees; higher is better", modifier = Modifier.weight(0.5f))
        ColumnHeader("Pref Match", tip = "How well the frames meet your filter preferences, 0\u2013100 %", modifier = Modifier.weight(0.9f))
        ColumnHeader(
            "Feasibility",
            tip = "Whether the filter could be imaged, and on which nights not",
            modifier = Modifier.weight(1.6f),
        )
    }
    // The divider separates the column headers from the first target group.
    HorizontalDivider()
}

@Composable
private fun TargetGroupHeader(plan: TargetPlanSummary, schedulable: Boolean?, lockTooShort: Boolean = false) {
    // At alpha 0.6, group headers are stronger than the 0.3-alpha shaded data rows, so each group
    // stands out.
    val headerBg = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
    Surface(modifier = Modifier.fillMaxWidth(), color = headerBg) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the name column has a weight, so it takes the space left after the status and
            // stats texts and truncates the name to one line.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = plan.target.displayName,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            when {
                // The when has no else branch: nothing is shown when schedulable is true or null
                // and the target is not locked.
                schedulable == false -> Text(
                    "not schedulable",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelSmall,
                )
                lockTooShort -> Text(
                    "min imaging time never met",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // roundToInt rounds to nearest. For example, 0.835 gives 84.
            val utilPct = (plan.windowUtilization * 100).roundToInt()
            val completeMark = if (plan.complete) " \u2713" else ""
            // Example output: "Util 84% ✓ · AM 1.24 · Pref 91%". A null mean airmass prints a dash
            // in its place.
            Text(
                text = "Util ${utilPct}%$completeMark \u00b7 AM ${plan.meanAirmass?.let { "%.2f".format(it) } ?: "\u2014"} \u00b7 Pref ${"%d%%".format((plan.meanPreferenceSatisfaction * 100).roundToInt())}",
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun SummaryRow(summary: TargetFilterSummary, shaded: Boolean, feasibility: FilterFeasibility?, target: TargetFeasibility?) {
    // Alternating rows get a light tint of surfaceVariant, and the others use plain surface.
    val bg = if (shaded) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f) else MaterialTheme.colorScheme.surface
    Surface(modifier = Modifier.fillMaxWidth(), color = bg) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val style = MaterialTheme.typography.bodySmall
            Text(summary.filterPlan.filter.name, modifier = Modifier.weight(1.2f), style = style)
            // Shows the three frame counts in header order, for example "12/9/20" for scheduled,
            // expected and required.
            Text(
                "${summary.rawScheduledSubframes}/${summary.expectedSubframes}/${summary.desiredSubframes}",
                modifier = Modifier.weight(1.4f),
                style = style,
            )
            val sec = summary.scheduledSeconds
            // Integer division truncates. For example, 5430 seconds gives 1 hour, and the
            // 1830-second remainder gives 30 minutes, so it prints "1h 30m". Leftover seconds
            // under a minute are dropped.
            val h = sec / 3600
            val m = (sec % 3600) / 60
            Text("${h}h ${m}m", modifier = Modifier.weight(1f), style = style)
            Text(summary.avgAirmass?.let { "%.2f".format(it) } ?: "\u2014", modifier = Modifier.weight(0.9f), style = style)
            // The averaged forecast is rounded to the nearest whole rating before labelling, so
            // 2.4 becomes 2. Null, meaning no forecast, prints a dash.
            Text(
                summary.avgSeeingForecast?.let { ratingLabel(it.roundToInt()) } ?: "\u2014",
                modifier = Modifier.weight(0.9f),
                style = style,
            )
            Text(
                summary.avgTransparencyForecast?.let { ratingLabel(it.roundToInt()) } ?: "\u2014",
                modifier = Modifier.weight(0.9f),
                style = style,
            )
            Text(summary.avgAltitudeDeg?.let { "%.1f".format(it) } ?: "\u2014", modifier = Modifier.weight(0.5f), style = style)
            // Scaled by 100 and rounded. For example, 0.876 shows as "88%".
            Text(
                summary.avgPreferenceSatisfaction?.let { "%d%%".format((it * 100).roundToInt()) } ?: "\u2014",
                modifier = Modifier.weight(0.9f),
                style = style,
            )
            // The weight is built here inside the Row scope and passed down so the cell fills the
            // Feasibility column.
            FeasibilityCell(summary, feasibility, target, Modifier.weight(1.6f))
        }
    }
}

/**
 * The feasibility column: a dash without a report, the reason (with a tooltip)
 * where the report gives one, else whether this filter's frames were used.
 */
@Composable
private fun FeasibilityCell(summary: TargetFilterSummary, feasibility: FilterFeasibility?, target: TargetFeasibility?, modifier: Modifier) {
    val style = MaterialTheme.typography.bodySmall
    // Both the filter entry and its target entry are needed, and if either is missing the cell
    // shows only a dash. The modifier is still applied so the column keeps its width.
    if (feasibility == null || target == null) {
        Text("\u2014", modifier = modifier, style = style)
        return
    }
    // A null result means the report gives no reason for this filter, and the cell then falls
    // through to the usage checks below.
    val reason = describeFilterBlock(feasibility)
    when {
        // The branches are tried in order. When the target as a whole is feasible long enough,
        // only the filter's reason is shown, in the error colour. HoverTip takes the modifier, so
        // the inner Text carries none.
        target.isFeasibleLongEnough() && reason != null -> HoverTip(reason, modifier) {
            Text(
                reason,
                color = MaterialTheme.colorScheme.error,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = style,
            )
        }
        // Reaching this branch means the target is not feasible long enough. The filter's reason
        // is joined with the target-level explanation and shown in the muted colour, with the full
        // text in the tooltip.
        reason != null -> {
            val text = reason + " \u00b7 " + describeNoLongRun(target)
            HoverTip(text, modifier) {
                Text(
                    text,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = style,
                )
            }
        }
        // With no reason given, a filter that got zero scheduled seconds is marked as available
        // but unused. Any scheduled time shows a check mark instead.
        summary.scheduledSeconds == 0 -> Text(
            "available, not used",
            modifier = modifier,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = style,
        )
        else -> Text("\u2713", modifier = modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, style = style)
    }
}
