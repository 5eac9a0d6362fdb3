package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.taldarix.nightfront.ninalog.MoonFilterView
import com.taldarix.nightfront.ninalog.MoonSection
import com.taldarix.nightfront.theme.ChartColors
import com.taldarix.nightfront.ui.ChartLayer
import com.taldarix.nightfront.ui.MoonTextFormatter

/**
 * The opt-in is required because onPointerEvent is an experimental Compose UI API.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun EfficiencyChartLayer(
    chartHeight: Dp,
    xValues: FloatArray,
    rangeMin: Double,
    rangeMax: Double,
    selection: MutableState<Selection?>,
    labels: List<String>,
    formatX: (Double) -> String,
    formatY: (Double) -> String,
    strokeWidth: Float,
    efficiencyGrid: Array<DoubleArray>,
    colors: ChartColors,
    sortMode: SlotSortMode,
    textMeasurer: TextMeasurer,
    labelStyle: TextStyle,
    title: String,
    subtitle: String,
    visibleLayers: Set<ChartLayer>,
    filter: MoonFilterView,
    section: MoonSection,
    pixelsPerBin: Int,
    bands: List<MoonTextFormatter.EffBand>,
) {
    // Move updates the shared selection from the pointer position and Exit clears it, so the hover
    // readout does not linger after the pointer leaves the chart.
    val chartModifier = Modifier
        .fillMaxWidth()
        .height(chartHeight)
        .onPointerEvent(PointerEventType.Move) { event ->
            updateSelection(xValues, rangeMin, rangeMax, labels, formatX, formatY, selection, event)
        }
        .onPointerEvent(PointerEventType.Exit) { event ->
            clearSelection(selection, event)
        }

    // drawChart gets the same selection state that the pointer handlers write, so a hover change
    // reaches the drawn chart.
    Canvas(modifier = chartModifier) {
        drawChart(
            strokeWidth,
            xValues,
            efficiencyGrid,
            sortMode,
            rangeMax,
            colors,
            textMeasurer,
            labelStyle,
            title,
            subtitle,
            visibleLayers,
            filter,
            section,
            labels,
            formatX,
            formatY,
            pixelsPerBin,
            bands,
            rangeMin,
            selection,
        )
    }
}

@Composable
private fun MoonLegend(
    sortMode: SlotSortMode,
    visibleLayers: Set<ChartLayer>,
    colors: ChartColors,
    section: MoonSection,
    filter: MoonFilterView,
) {
    val style = MaterialTheme.typography.labelSmall
    when (sortMode) {
        SlotSortMode.SEPARATION -> {
            // Each band range index also indexes colors.bandColors, so bandColors must have at
            // least as many entries as bandRanges.
            MoonTextFormatter.bandRanges.indices.forEach { i ->
                Text(
                    text = "— ${MoonTextFormatter.describeBandRange(i)}",
                    color = colors.bandColors[i],
                    style = style,
                )
            }
        }
        SlotSortMode.AGE -> {
            // In AGE mode each legend line appears only when its layer is in visibleLayers.
            if (ChartLayer.DOTS in visibleLayers) {
                Text(text = "● Subs (color = efficiency)", color = colors.dotColor, style = style)
            }
            if (ChartLayer.CURRENT in visibleLayers) {
                Text(
                    text = MoonTextFormatter.describeCurveSource(section),
                    color = colors.curveColor,
                    style = style,
                )
            }
            if (ChartLayer.SUGGESTED in visibleLayers) {
                // A null description leaves out the suggested-curve line even when the layer is
                // visible.
                MoonTextFormatter.describeSuggestedCurve(section)?.let { suggested ->
                    Text(
                        text = suggested,
                        color = colors.curveColor,
                        style = style,
                    )
                }
            }
            // With no contour on the filter, the limit line is left out even if LIMIT is visible.
            if (ChartLayer.LIMIT in visibleLayers && filter.contour != null) {
                Text(
                    text = MoonTextFormatter.describeLimitAtThreshold(filter),
                    color = colors.limitColor,
                    style = style,
                )
            }
        }
    }
}

// Invokes the curve with its two arguments swapped.
private fun evaluateReversed(function: Function2<Any?, Any?, Number>, first: Double, second: Double): Double = function.invoke(second, first).toDouble()
/**
 * Returns first and ignores second.
 */
private fun firstOperand(first: Double, second: Double): Double = first

/**
 * Like evaluateReversed, this passes second as the curve's first argument.
 */
private fun evaluateCurve(function: Function2<Any?, Any?, Number>, first: Double, second: Double): Double = function.invoke(second, first).toDouble()

/**
 * Argument order matches evaluateCurve: second first, then first.
 */
private fun evaluateSwapped(function: Function2<Any?, Any?, Number>, first: Double, second: Double): Double = function.invoke(second, first).toDouble()
