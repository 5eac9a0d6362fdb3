/*
 * Shows a moon-avoidance profile's written table against the profile's curve at one fixed moon
 * altitude, using MoonOverlayChart with no suggested curve. The private helpers below either call
 * a two-argument function with its arguments swapped or return their first operand.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.astro.MoonBrightness
import com.taldarix.nightfront.model.MoonAvoidanceProfile
import com.taldarix.nightfront.model.MoonAvoidanceTable
import com.taldarix.nightfront.ninalog.Defaults
import com.taldarix.nightfront.ninalog.MoonAgeBand
import com.taldarix.nightfront.ninalog.MoonChartPoint
import com.taldarix.nightfront.ninalog.MoonCurve
import com.taldarix.nightfront.ninalog.MoonFilterView
import com.taldarix.nightfront.ninalog.MoonModel
import com.taldarix.nightfront.ninalog.MoonPhaseSource
import com.taldarix.nightfront.ninalog.MoonSection
import com.taldarix.nightfront.ninalog.MoonSub
import com.taldarix.nightfront.ninalog.MoonTableBuild
import com.taldarix.nightfront.ninalog.MoonWindowCalculator
import com.taldarix.nightfront.ninalog.ProfileKind
import com.taldarix.nightfront.ninalog.TableStep
import com.taldarix.nightfront.ninalog.TimeGrid
import com.taldarix.nightfront.theme.ChartColors
import com.taldarix.nightfront.theme.LocalAppColors
import com.taldarix.nightfront.ui.ChartColors
import com.taldarix.nightfront.ui.ChartLayer
import com.taldarix.nightfront.ui.ChartTips
import com.taldarix.nightfront.ui.CoverageText

// The written-table chart (a profile's table against its curve) and helpers that nothing calls yet,
// moved unchanged out of MoonEfficiencyChart.kt.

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
    // The profile function takes the moon altitude first and the moon age second, so fixing the
    // altitude leaves a curve over moon age alone.
    val base = MoonWindowCalculator.toAltitudeFunction(profile)
    // The curve is keyed on base and moonAltDeg, so a new altitude gives a new curve: with
    // moonAltDeg 30, curve(a) = base(30, a).
    val curve = remember(base, moonAltDeg) {
        val altitudeCurve: (Double) -> Double = { moonAge: Double -> base(moonAltDeg, moonAge) }
        altitudeCurve
    }
    // Both suggested slots are null, so only the current curve is overlaid on the table's input
    // and layers. Its legend is built from the profile's separation, width, altitude scale and
    // floor together with the current altitude.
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
