package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.astro.MoonBrightness
import com.taldarix.nightfront.ninalog.MoonFilterView
import com.taldarix.nightfront.ninalog.MoonModel
import com.taldarix.nightfront.ninalog.MoonSection
import com.taldarix.nightfront.ninalog.MoonSub
import com.taldarix.nightfront.theme.LocalAppColors
import com.taldarix.nightfront.ui.MoonTextFormatter

private val topPadding: Dp = 8.0F.dp

private val rightPadding: Dp = 12.dp

@Composable
public fun MoonEfficiencyChart(section: MoonSection,
    filter: MoonFilterView,
    kind: SlotSortMode,
    thresholdPct: Int,
    modifier: Modifier = Modifier) {
  val subs = remember(filter) { filter.subs }
  val colors = LocalAppColors.current
  val textMeasurer = rememberTextMeasurer()
  val labelStyle = TextStyle(color = colors.axisLabel, fontSize = chartLabelFontSize)
  // Keyed on filter and kind, so switching either clears the selected sub.
  val selected = remember(filter, kind) { mutableStateOf<MoonSub?>(null) }
  val plotBounds = remember { FloatArray(4) }
  val sorted = remember(subs, kind) {
    // This holds the y-axis maximum: a fixed 180 for separation in AGE mode, otherwise derived
    // from the subs.
    if (kind === SlotSortMode.AGE) 180.0 else MoonTextFormatter.computeYAxisMax(subs)
  }
  // One synodic month of Moon age in AGE mode, otherwise 180 degrees of separation.
  val xDomain = if (kind === SlotSortMode.AGE) 29.53059 else 180.0
  val keyOf: Function1<MoonSub, Double> = if (kind === SlotSortMode.AGE) ::getAltitudeMax else ::getSeparationPercent
  val ord: Function1<MoonSub, Double> = if (kind === SlotSortMode.AGE) ::altitudeOf else ::getMoonAge
  val fitScale = filter.fit.scale
  val layers = MoonTextFormatter.visibleLayers()
  // Model grid over 48 Moon-age rows and 36 separation columns
  val shading = remember(section, filter, kind) {
    // The grid is built only for AGE mode with a fitted scale and the shading layer visible.
    // Otherwise it stays null.
    if (kind === SlotSortMode.AGE && fitScale != null &&
        layers.contains(MoonTextFormatter.ChartLayer.SHADING)) {
      Array(48) { row ->
        val brightness = MoonBrightness.illuminationForAge((row + 0.5) * 29.53059 / 48)
        DoubleArray(36) { col ->
          MoonModel.efficiency(fitScale, brightness, (col + 0.5) * 180.0 / 36,
              section.baseline, section.falloff)
        }
      }
    } else {
      null
    }
  }
  // One model curve per phase band
  val curves = remember(section, filter, kind) {
    // Curves are built only in SEPARATION mode with a fit, one per phase band index. The result is
    // empty otherwise.
    if (kind === SlotSortMode.SEPARATION && fitScale != null) {
      MoonTextFormatter.phaseBands().indices.map { band ->
        MoonTextFormatter.bandCurve(fitScale, band, section)
      }
    } else {
      emptyList()
    }
  }
  val labelWidth = axisLabelWidth(textMeasurer, labelStyle)
  val chartHeight = ChartGeometry.plotHeight(0.0F, labelWidth).dp
  val (yTitle, xTitle) = MoonTextFormatter.chartAxisLabels(kind === SlotSortMode.AGE)
  Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
    val title = if (kind === SlotSortMode.AGE) "Separation against Moon age" else "Efficiency against separation"
    Text(  title,
        style = MaterialTheme.typography.n(),
        color = MaterialTheme.colorScheme.f())
    val sel = selected.value
    // A selected sub's description replaces the mode's default caption.
    val text = sel?.let { MoonTextFormatter.describeObservation(it) }
        ?: if (kind === SlotSortMode.AGE)
          "This filter's subs by Moon age and separation; shading and limit are the model"
        else
          "Efficiency against separation: a model line per phase band, subs in its color"
    HoverTip(text,
        Modifier.fillMaxWidth().height(chartHeight)) {
      EfficiencyChartLayer(chartHeight, plotBounds, xDomain, sorted, selected,
          subs, keyOf, ord, labelWidth, shading, colors, kind, textMeasurer,
          labelStyle, yTitle, xTitle, layers, filter, section, thresholdPct, curves)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      MoonLegend(kind, layers, colors, section, filter)
    }
  }
}
