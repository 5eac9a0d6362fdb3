/*
 * Draws an optimizer's best and mean score per generation as two polylines on one shared vertical
 * scale, with the best line drawn thicker over the mean. The scale runs from the lowest to the
 * highest value found in either series, so the two lines stay comparable.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.taldarix.genetic.stats.GenerationStats

/** The optimizer's best and mean score by generation, under [title]; [yLabel] names the axis. */
@Composable
fun GenerationalChart(title: String, series: List<GenerationStats>, yLabel: String, modifier: Modifier = Modifier) {
    val best = MaterialTheme.colorScheme.primary
    val mean = MaterialTheme.colorScheme.secondary
    Column(modifier) {
        Text("$title ($yLabel: best, mean)", style = MaterialTheme.typography.labelMedium)
        Canvas(Modifier.fillMaxWidth().weight(1f)) {
            // series must hold at least one entry, because minOf and maxOf throw on an empty list.
            val lo = series.minOf { minOf(it.best, it.mean) }
            // A flat series (hi equal to lo) gets a range of 1, so the division below never hits
            // zero; every point then lands on the bottom edge.
            val hi = series.maxOf { maxOf(it.best, it.mean) }.let { if (it > lo) it else lo + 1.0 }
            // Generation i maps to a fraction of the width, and a score maps to a height with lo
            // at the bottom: for lo 0 and hi 10, a score of 5 sits at half height. maxOf(1, …)
            // stops a one-entry series from dividing by zero.
            fun at(i: Int, v: Double) =
                Offset(size.width * i / maxOf(1, series.lastIndex), (size.height * (1 - (v - lo) / (hi - lo))).toFloat())
            // Each step joins generation i-1 to generation i, so a one-entry series draws no line
            // at all.
            for (i in 1..series.lastIndex) {
                drawLine(mean, at(i - 1, series[i - 1].mean), at(i, series[i].mean))
                drawLine(best, at(i - 1, series[i - 1].best), at(i, series[i].best), strokeWidth = 2f)
            }
        }
    }
}
