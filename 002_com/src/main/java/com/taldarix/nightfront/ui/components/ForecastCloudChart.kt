/*
 * Draws one night's forecast blocks as a stack of rows on a shared time axis, with a legend below.
 * The Canvas height is the sum of the rows that will be drawn, and the draw pass must advance its
 * y cursor by the same amounts. Each time maps to x through NightSummaryText.darkFraction scaled
 * to the plot width. The draw pass stores the plot's left edge and width in a remembered array.
 * The pointer handler reads that array to turn the pointer's x back into a time, finds the block
 * under it, and puts that block's description in the tooltip. Before the first draw the array
 * holds zeros.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.ActivityType
import com.taldarix.nightfront.ninalog.BlockSubs
import com.taldarix.nightfront.ninalog.ForecastBlock
import com.taldarix.nightfront.ninalog.NightForecast
import com.taldarix.nightfront.ui.NightSummaryText
import com.taldarix.nightfront.ui.theme.ChartColors
import com.taldarix.nightfront.theme.LocalAppColors
import java.time.Duration
import java.time.LocalDateTime
import kotlin.math.abs

/**
 * Width of the left margin that holds the row titles and the seeing scale labels; the plot starts
 * at this x.
 */
private val AXIS_LEFT_INSET = 76.dp
private val RIGHT_INSET = 8.dp
/**
 * Row heights and the gap are used twice: once to size the Canvas in chartHeight and once to step
 * y in the draw pass, so changing one use without the other clips rows or leaves blank space.
 */
private val CLOUD_ROW_HEIGHT = 64.dp
private val DIFFERENCE_ROW_HEIGHT = 32.dp
private val UNSAFE_ROW_HEIGHT = 12.dp
private val SEEING_ROW_HEIGHT = 48.dp
private val ROW_GAP = 4.dp

/**
 * Cloud chart for one night's forecast blocks over a shared time axis: forecast and measured
 * cloud, and, when the data has them, the forecast-minus-measured difference, the unsafe share
 * and the seeing rows, followed by a legend. Hovering a block shows its figures in the tooltip.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ForecastCloudChart(n: NightForecast, subs: List<BlockSubs>?, modifier: Modifier = Modifier) {
    val blocks = n.blocks
    // Nothing is drawn for an empty night, and the first() and last() calls below would throw on
    // an empty list.
    if (blocks.isEmpty()) return
    val start = blocks.first().start
    val end = blocks.last().end
    // These flags decide both whether each optional row is drawn and whether its height is counted
    // in chartHeight.
    val hasDifference = blocks.any { it.cloudErrorPct() != null }
    val hasUnsafe = blocks.any { it.unsafeSec != null }
    val hasSeeing = NightSummaryText.hasMeasuredSeeing(n)
    val seeingScale = remember(n) { NightSummaryText.axisLimit(blocks) }
    val ticks = remember(n) { NightSummaryText.hourlyTicks(start, end) }
    val colors = LocalAppColors.current
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = colors.axis, fontSize = chartLabelFontSize)
    // Keyed on n and subs, so a stale tooltip is dropped when either input changes.
    var hoverText by remember(n, subs) { mutableStateOf<String?>(null) }
    // Plot left edge and width in px, written by the draw pass and read by the hover handler.
    val axis = remember { FloatArray(2) }
    // Caption space is the label height in dp, clamped to 0–18 dp before it is added to the Canvas
    // height.
    val captionHeight = rememberLabelHeightDp(textMeasurer, labelStyle).value
    val captionSpace = captionHeight.coerceIn(0f, 18f).dp
    // Example with every optional row: 64+4 + 32+4 + 12+4 + 48+4 = 172 dp, plus the caption space.
    val chartHeight = CLOUD_ROW_HEIGHT + ROW_GAP +
        (if (hasDifference) DIFFERENCE_ROW_HEIGHT + ROW_GAP else 0.dp) +
        (if (hasUnsafe) UNSAFE_ROW_HEIGHT + ROW_GAP else 0.dp) +
        (if (hasSeeing) SEEING_ROW_HEIGHT + ROW_GAP else 0.dp) +
        captionSpace

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        HoverTip(
            hoverText ?: "The forecast's cloud per block, at its own resolution; hover a block for its figures",
            Modifier.fillMaxWidth().height(chartHeight),
        ) {
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(chartHeight)
                    .onPointerEvent(PointerEventType.Move) { event ->
                        val position = event.changes.firstOrNull()?.position ?: return@onPointerEvent
                        // Pointer x as a share of the plot width. With plotLeft 200 px, width 800
                        // px and x 600, the fraction is 0.5. coerceAtLeast(1f) keeps the divisor
                        // non-zero before any draw has filled axis.
                        val fraction = ((position.x - axis[0]) / axis[1].coerceAtLeast(1f)).toDouble()
                        // The accepted range is 0 to 1 inclusive; a pointer over the left margin
                        // or the right inset clears the tooltip.
                        hoverText = if (!(fraction < 0.0) && !(fraction > 1.0)) {
                            // Time is interpolated linearly in nanoseconds between the first
                            // block's start and the last block's end.
                            val time = start.plusNanos((Duration.between(start, end).toNanos() * fraction).toLong())
                            // Blocks are half-open [start, end). A time that falls in a gap, or
                            // exactly at the last block's end (fraction 1.0), matches no block.
                            val index = blocks.indexOfFirst { !time.isBefore(it.start) && time.isBefore(it.end) }
                            // subs is matched to blocks by position; if subs is null or shorter,
                            // describeBlock receives null for that block.
                            if (index < 0) null else NightSummaryText.describeBlock(blocks[index], subs?.getOrNull(index))
                        } else {
                            null
                        }
                    }
                    .onPointerEvent(PointerEventType.Exit) {
                        hoverText = null
                    },
            ) {
                val plotLeft = AXIS_LEFT_INSET.toPx()
                val plotWidth = size.width - plotLeft - RIGHT_INSET.toPx()
                // A plain array write, not Compose state, so recording the geometry during draw
                // does not trigger recomposition.
                axis[0] = plotLeft
                axis[1] = plotWidth
                // The geometry is stored before this early return, so a too-narrow canvas still
                // leaves a width the hover handler can use.
                if (plotWidth <= 0f) return@Canvas

                fun x(time: LocalDateTime): Float =
                    plotLeft + NightSummaryText.darkFraction(start, end, time).toFloat() * plotWidth

                // Row title in the left inset, vertically centred on its row.
                fun rowLabel(text: String, top: Float, height: Float) {
                    val layout = textMeasurer.measure(text, labelStyle)
                    drawText(layout, topLeft = Offset(0f, top + (height - layout.size.height) / 2f))
                }

                // Running top of the current row; each row adds its height plus ROW_GAP.
                var y = 0f
                val cloudHeight = CLOUD_ROW_HEIGHT.toPx()
                rowLabel("Cloud", y, cloudHeight)
                drawCloudRow(blocks, ::x, y, cloudHeight, colors)
                y += cloudHeight + ROW_GAP.toPx()

                if (hasDifference) {
                    val h = DIFFERENCE_ROW_HEIGHT.toPx()
                    rowLabel("Difference", y, h)
                    // The horizontal midline marks zero difference; positive bars rise from it and
                    // negative bars hang below it.
                    val mid = y + h / 2f
                    drawLine(colors.grid, Offset(plotLeft, mid), Offset(plotLeft + plotWidth, mid), strokeWidth = 1f)
                    for (block in blocks) {
                        val diff = block.cloudErrorPct() ?: continue
                        // Shifting the start by 1 px and trimming 1 px from the end leaves a gap
                        // between adjacent bars; the width never drops below 1 px.
                        val x0 = x(block.start) + 1f
                        val barWidth = (x(block.end) - x0 - 1f).coerceAtLeast(1f)
                        // Half the row height is full scale, capped at 100 %. For example, a diff
                        // of −50 in a 32 px row gives a 0.5 × 16 = 8 px bar below the midline.
                        val barHeight = (abs(diff) / 100.0).toFloat().coerceAtMost(1f) * h / 2f
                        drawRect(
                            colors.cloudDifference,
                            topLeft = Offset(x0, if (diff >= 0.0) mid - barHeight else mid),
                            size = Size(barWidth, barHeight),
                        )
                    }
                    y += h + ROW_GAP.toPx()
                }

                if (hasUnsafe) {
                    val h = UNSAFE_ROW_HEIGHT.toPx()
                    rowLabel("Unsafe", y, h)
                    for (block in blocks) {
                        val unsafe = block.unsafeSec ?: continue
                        // Zero or negative unsafe time draws nothing, and zero-length blocks are
                        // skipped before the division.
                        if (!(unsafe <= 0.0) && block.durationSec > 0L) {
                            // For example, 900 unsafe seconds in a 3600 s block gives a share of
                            // 0.25, a bar filling the bottom quarter of the row.
                            val share = (unsafe / block.durationSec).toFloat().coerceIn(0f, 1f)
                            val x0 = x(block.start)
                            drawRect(
                                colors.activityColors[ActivityType.UNSAFE.ordinal],
                                topLeft = Offset(x0, y + h * (1f - share)),
                                size = Size((x(block.end) - x0).coerceAtLeast(1f), h * share),
                            )
                        }
                    }
                    y += h + ROW_GAP.toPx()
                }

                if (hasSeeing) {
                    val h = SEEING_ROW_HEIGHT.toPx()
                    rowLabel("Seeing (\u2033)", y, h)
                    // Scale labels sit right-aligned 4 px left of the plot: the scale maximum at
                    // the row's top and 0 at its bottom.
                    val topLabel = textMeasurer.measure(NightSummaryText.formatArcseconds(seeingScale), labelStyle)
                    drawText(topLabel, topLeft = Offset(plotLeft - topLabel.size.width - 4f, y))
                    val zeroLabel = textMeasurer.measure("0", labelStyle)
                    drawText(
                        zeroLabel,
                        topLeft = Offset(plotLeft - zeroLabel.size.width - 4f, y + h - zeroLabel.size.height),
                    )
                    val bandColor = colors.cloudForecast.copy(alpha = 0.3f)
                    drawLine(
                        colors.baseline,
                        Offset(plotLeft, y + h),
                        Offset(plotLeft + plotWidth, y + h),
                        strokeWidth = 1f,
                    )

                    // Seeing value to y within this row, 0 at the bottom and the scale maximum at the top.
                    fun seeingY(value: Double): Float =
                        y + h - (value / seeingScale).coerceIn(0.0, 1.0).toFloat() * h

                    for (block in blocks) {
                        val band = block.seeingForecast() ?: continue
                        val x0 = x(block.start)
                        // A missing upper bound stretches the band to the top of the row, and a
                        // missing lower bound stretches it to the bottom. The height is kept at
                        // least 1 px so a collapsed band stays visible.
                        val bandTop = seeingY(band.upperArcsec ?: seeingScale)
                        val bandBottom = seeingY(band.lowerArcsec ?: 0.0)
                        drawRect(
                            bandColor,
                            topLeft = Offset(x0, bandTop),
                            size = Size((x(block.end) - x0).coerceAtLeast(1f), (bandBottom - bandTop).coerceAtLeast(1f)),
                        )
                    }
                    val stroke = 2.dp.toPx()
                    for (block in blocks) {
                        // Measured seeing is drawn after the bands so each line appears on top of
                        // its block's band.
                        val seeing = block.measuredSeeingArcsec ?: continue
                        drawLine(
                            colors.seeingMeasured,
                            Offset(x(block.start), seeingY(seeing)),
                            Offset(x(block.end), seeingY(seeing)),
                            strokeWidth = stroke,
                        )
                    }
                    y += h + ROW_GAP.toPx()
                }

                // Each tick is a fraction along the axis paired with its label. The mark is drawn
                // in the gap above y, and the label is kept between plotLeft and the canvas's
                // right edge so the end labels are not cut off.
                for ((fraction, label) in ticks) {
                    val tickX = plotLeft + fraction.toFloat() * plotWidth
                    drawLine(colors.grid, Offset(tickX, y - ROW_GAP.toPx()), Offset(tickX, y), strokeWidth = 1f)
                    val layout = textMeasurer.measure(label, labelStyle)
                    drawText(
                        layout,
                        topLeft = Offset(
                            (tickX - layout.size.width / 2f).coerceIn(plotLeft, size.width - layout.size.width),
                            y,
                        ),
                    )
                }
                // The axis caption sits one caption height below the top of the tick labels.
                drawCenteredLabel(
                    textMeasurer,
                    labelStyle,
                    "Time of day (hh:mm)",
                    plotLeft,
                    plotWidth,
                    y + captionHeight.coerceAtLeast(0f).dp.toPx(),
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            val legendStyle = MaterialTheme.typography.labelSmall
            Text("\u25a0 Forecast cloud", color = colors.cloudForecast, style = legendStyle)
            // The measured-cloud key appears only when at least one block carries a measured
            // value; the forecast key always appears.
            if (blocks.any { it.measuredCloudPct != null }) {
                Text("\u25a0 Measured cloud", color = colors.cloudActual, style = legendStyle)
            }
            if (hasDifference) {
                Text("\u25a0 Forecast minus measured", color = colors.cloudDifference, style = legendStyle)
            }
            if (hasUnsafe) {
                Text(
                    "\u25a0 Unsafe share",
                    color = colors.activityColors[ActivityType.UNSAFE.ordinal],
                    style = legendStyle,
                )
            }
            // The band key requires the seeing row and at least one block with a forecast band.
            if (hasSeeing && blocks.any { it.seeingForecast() != null }) {
                Text("\u25a0 Forecast seeing band", color = colors.cloudForecast, style = legendStyle)
            }
            if (hasSeeing) {
                Text("\u25a0 Measured seeing (FWHM)", color = colors.seeingMeasured, style = legendStyle)
            }
        }
    }
}

/** Draws the cloud row: a baseline, each block's forecast cloud and, where known, its measured cloud. */
fun DrawScope.drawCloudRow(
    blocks: List<ForecastBlock>,
    x: (LocalDateTime) -> Float,
    top: Float,
    height: Float,
    colors: ChartColors,
) {
    // Expects a non-empty list, because first() and last() throw on an empty one. The baseline
    // runs from the first block's start to the last block's end at the row bottom.
    val stroke = 2.dp.toPx()
    drawLine(
        colors.baseline,
        Offset(x(blocks.first().start), top + height),
        Offset(x(blocks.last().end), top + height),
        strokeWidth = 1f,
    )
    for (block in blocks) {
        val x0 = x(block.start)
        val x1 = x(block.end)
        // Each value is a flat 2 px segment across its block. Forecast cloud is converted to
        // Double for percentToOffset, while measured cloud is passed as is. For example, 25 % in a
        // 64 px row with top 0 lands at y 48.
        block.forecastCloudPct?.let { percent ->
            drawLine(
                colors.cloudForecast,
                Offset(x0, percentToOffset(top, height, percent.toDouble())),
                Offset(x1, percentToOffset(top, height, percent.toDouble())),
                strokeWidth = stroke,
            )
        }
        block.measuredCloudPct?.let { percent ->
            drawLine(
                colors.cloudActual,
                Offset(x0, percentToOffset(top, height, percent)),
                Offset(x1, percentToOffset(top, height, percent)),
                strokeWidth = stroke,
            )
        }
    }
}

/** Cloud percentage to y within a row: 0 % at the bottom, 100 % at the top. */
private fun percentToOffset(top: Float, h: Float, percent: Double): Float =
    top + h - (percent.coerceIn(0.0, 100.0) / 100.0).toFloat() * h
