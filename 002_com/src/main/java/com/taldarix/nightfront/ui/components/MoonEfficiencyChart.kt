package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.model.MoonAvoidanceProfile
import com.taldarix.nightfront.model.MoonAvoidanceTable
import com.taldarix.nightfront.ninalog.Defaults
import com.taldarix.nightfront.ninalog.MoonCurve
import com.taldarix.nightfront.ninalog.MoonSection
import com.taldarix.nightfront.ninalog.MoonTableBuild
import com.taldarix.nightfront.ninalog.MoonWindowCalculator
import com.taldarix.nightfront.ninalog.ProfileKind
import com.taldarix.nightfront.ui.ChartColors
import com.taldarix.nightfront.ui.ChartTips
import com.taldarix.nightfront.ui.CoverageText
import com.taldarix.nightfront.ui.MoonChartData

// Returns null only when a suggested curve is asked for and the section has no profile data.
private fun buildCurve(section: MoonSection, withAge: MoonCurve?): ((Double) -> Double)? {
    val moonAltDeg = section.moonAltDeg
    return if (withAge == null) {
        when (section.kind) {
            ProfileKind.PROFILE -> {
                // A PROFILE section must carry a non-null profile; this throws otherwise.
                val p = section.profile!!
                val base = MoonWindowCalculator.toAltitudeFunction(p)
                // Moon altitude is fixed from the section, so the plotted curve varies only with
                // Moon age.
                val curve: (Double) -> Double = { age -> base(moonAltDeg, age) }
                curve
            }
            else -> {
                val d = section.fixedSeparation
                // Without a profile the current curve is a flat line at fixedSeparation, whatever
                // the Moon age.
                val curve: (Double) -> Double = { _ -> d }
                curve
            }
        }
    } else {
        val profile = when (section.kind) {
            ProfileKind.PROFILE -> section.profile!!
            // With no profile of its own, the section borrows the default profile so a suggested
            // curve can still be drawn.
            ProfileKind.NONE -> Defaults.MoonPhaseSource.defaultProfile()
            ProfileKind.MISSING -> return null
        }
        // The suggested curve is the base profile adjusted by the suggestion, then read at the
        // section's fixed Moon altitude.
        val base = MoonWindowCalculator.toAltitudeFunction(Defaults.MoonPhaseSource.profileFor(profile, withAge))
        val curve: (Double) -> Double = { age -> base(moonAltDeg, age) }
        curve
    }
}

@Composable
fun MoonProfileChart(
    section: MoonSection,
    build: MoonTableBuild?,
    modifier: Modifier = Modifier,
) {
    val layers = MoonChartData.chartLayersFor(section, build)
    val currentCurve = remember(section) { buildCurve(section, null) }
    val suggestedCurve = remember(section) {
        // The suggested curve is built only when the SUGGESTED layer is on; otherwise no curve and
        // no legend are shown.
        if (MoonChartData.Layer.SUGGESTED in layers) buildCurve(section, section.suggestion) else null
    }
    // Keyed on layers as well as build, because whether avoid windows are included depends on the
    // TABLE_AVOID layer.
    val tableInput = remember(build, layers) {
        val table = build?.table
        // A table chart needs both a build and its table; either being null leaves the chart
        // without table windows.
        if (build != null && table != null) {
            MoonChartData.buildTableChartInput(table, MoonChartData.Layer.TABLE_AVOID in layers)
        } else {
            null
        }
    }
    MoonOverlayChart(
        current = currentCurve,
        currentLegend = MoonChartData.curveLabel(section),
        suggested = suggestedCurve,
        suggestedLegend = if (suggestedCurve != null) MoonChartData.suggestedCurveLabel(section) else null,
        input = tableInput,
        layers = layers,
        tip = ChartTips.toggleNote(
            MoonChartData.Layer.SUGGESTED in layers && suggestedCurve != null,
            section.kind == ProfileKind.PROFILE,
        ),
        modifier = modifier,
    )
}

@Composable
fun MoonWrittenTableChart(
    profile: MoonAvoidanceProfile,
    table: MoonAvoidanceTable,
    moonAltDeg: Double,
    tip: String,
    modifier: Modifier = Modifier,
) {
    // Layers and table input depend only on the table, so both are recomputed only when it
    // changes.
    val layers = remember(table) { MoonChartData.tableLayersFor(table) }
    val tableInput = remember(table) { MoonChartData.buildTableChartInput(table) }
    val base = MoonWindowCalculator.toAltitudeFunction(profile)
    val curve = remember(base, moonAltDeg) {
        val altitudeCurve: (Double) -> Double = { moonAge: Double -> base(moonAltDeg, moonAge) }
        altitudeCurve
    }
    MoonOverlayChart(
        current = curve,
        currentLegend = CoverageText.curveLabel(
            profile.separation, profile.width, profile.altitudeScale, moonAltDeg, profile.altitudeFloor,
        ),
        suggested = null,
        suggestedLegend = null,
        input = tableInput,
        layers = layers,
        tip = tip,
        modifier = modifier,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MoonOverlayChart(
    current: ((Double) -> Double)?,
    currentLegend: String,
    suggested: ((Double) -> Double)?,
    suggestedLegend: String?,
    input: MoonChartData.TableChartInput?,
    layers: Set<MoonChartData.Layer>,
    tip: String,
    modifier: Modifier,
) {
    val colors = ChartColors.Locals.LocalPalette.current
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = colors.label, fontSize = axisLabelFontSize)
    val allWindows = input?.windows.orEmpty()
    // With TABLE_AVOID off the list is empty, so the band layout reserves no rows for avoid
    // windows.
    val avoidWindows = if (MoonChartData.Layer.TABLE_AVOID in layers) input?.avoidWindows.orEmpty() else emptyList()
    val labelWidth = measureAxisLabelWidth(textMeasurer, labelStyle)
    // Chart height grows with the number of avoid windows shown, plus padding sized from the axis
    // label width.
    val bandLayout = MoonChartLayout.Metrics.of(avoidWindows.size, labelWidth)
    val chartHeight = AxisMetrics.paddedSpan(bandLayout.contentHeight, labelWidth).dp
    val (xTitle, yTitle) = MoonChartData.axisTitles()
    // Length of a synodic month in days.
    val maxAge = 29.53059
    // Angular separation between two sky positions cannot exceed 180 degrees, so this is the
    // largest value the curves are plotted against.
    val curveMax = 180.0
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = "Separation needed against Moon age",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        HoverTip(tip, Modifier.fillMaxWidth().height(chartHeight)) {
            SectionContents(
                chartHeight, labelWidth, bandLayout, colors, textMeasurer, labelStyle, xTitle, yTitle,
                avoidWindows, allWindows, layers, current, suggested, curveMax, maxAge,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            BandsContents(colors, currentLegend, suggested, suggestedLegend, layers, avoidWindows)
        }
    }
}
