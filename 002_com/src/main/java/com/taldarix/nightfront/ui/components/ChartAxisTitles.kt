package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.theme.ChartColors
import com.taldarix.nightfront.theme.LocalAppColors

// MARK: - Composable slot (horizontal axis titles)

/**
 * Renders an already-transformed axis [title] string as a single-line [Text].
 *
 * The [modifier] is applied directly to [Text].
 */
@Composable
fun AxisTitleText(
    title: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = title,
        modifier = modifier,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = createLabelStyle(LocalAppColors.current),
    )
}

// MARK: - Composable slot (Y-axis title)

/**
 * Renders the Y-axis title rotated -90° inside a column as wide as the measured label
 * height and as tall as [plotHeight].
 */
@Composable
fun YAxisTitleColumn(
    title: String,
    plotHeight: Dp,
    modifier: Modifier = Modifier,
) {
    val labelStyle = createLabelStyle(LocalAppColors.current)
    val measurer   = rememberTextMeasurer()
    // The box is as wide as one label line is tall, so the rotated single line fits the column
    // across.
    val labelHeight = rememberLabelHeightDp(measurer, labelStyle)
    Box(
        modifier = modifier
            .width(labelHeight)
            .height(plotHeight),
        contentAlignment = Alignment.Center,
    ) {
        // requiredWidth lays the text out as wide as the plot is tall, ignoring the narrower box.
        // Rotation only changes drawing, so after turning -90° the line runs along the column's
        // full height.
        Text(
            text      = title,
            modifier  = Modifier
                .requiredWidth(plotHeight)
                .rotate(-90f),
            textAlign = TextAlign.Center,
            overflow  = TextOverflow.Ellipsis,
            maxLines  = 1,
            style     = labelStyle,
        )
    }
}

// MARK: - Shared label height helper

/**
 * The measured height of a sample "0°" label, remembered against style and density.
 */
@Composable
fun rememberLabelHeightDp(measurer: TextMeasurer, style: TextStyle): Dp {
    val density = LocalDensity.current
    // Re-measures only when the style or density changes. The measurer is not a key.
    return remember(style, density) {
        val layout = measurer.measure(text = "0\u00B0", style = style)
        with(density) { layout.size.height.toDp() }
    }
}

// MARK: - Label style factory

/** Creates the [TextStyle] used by all axis title and label rendering. */
fun createLabelStyle(colors: ChartColors): TextStyle =
    TextStyle(color = colors.chartLabel, fontSize = chartLabelFontSize)

// MARK: - Raw-Canvas helpers

/**
 * Draws [text] rotated -90° on a single line, ellipsized to the span between [framedTop]
 * and [framedBottom] and centered vertically on that span. Nothing is drawn when the span
 * is narrower than 1.
 */
fun DrawScope.drawVerticalLabel(
    measurer: TextMeasurer,
    style: TextStyle,
    text: String,
    framedTop: Float,
    framedBottom: Float,
) {
    val columnWidth = framedBottom - framedTop
    // A span below 1 would truncate to a zero maxWidth, or a negative one when framedBottom is
    // above framedTop, which Constraints rejects.
    if (columnWidth < 1f) return
    // toInt truncates, so 120.7 becomes 120 and the ellipsized text never exceeds the span.
    val constraints = Constraints(maxWidth = columnWidth.toInt())
    val layout      = measurer.measure(
        text = text,
        style = style,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        constraints = constraints,
    )
    // Half the line height places the rotated label's left edge at x = 0.
    val cx          = layout.size.height / 2f + 0.dp.toPx()
    val cy          = AxisMetrics.instance.midpoint(framedTop, framedBottom)
    withTransform({
        // The text is centered on the pivot, so rotating keeps its center at (cx, cy) and spreads
        // its width evenly above and below cy.
        rotate(degrees = -90f, pivot = Offset(cx, cy))
    }) {
        drawText(
            textLayoutResult = layout,
            topLeft = Offset(cx - layout.size.width / 2f, cy - layout.size.height / 2f),
        )
    }
}

/** Draws a single label centered horizontally within its band, with its top at [y]. */
fun DrawScope.drawCenteredLabel(
    measurer: TextMeasurer,
    style: TextStyle,
    title: String,
    horizontalPadding: Float,
    composedWidth: Float,
    y: Float,
) {
    val main = measurer.measure(title, style)
    // The title is not constrained, so one wider than composedWidth starts left of
    // horizontalPadding.
    val x = horizontalPadding + (composedWidth - main.size.width) / 2f
    drawText(main, topLeft = Offset(x, y))
}

/**
 * Draws [primary] centered horizontally below [secondaryBottom], offset by its own height
 * plus [padding], and [secondary] as a vertical label between [secondaryTop] and
 * [secondaryBottom].
 */
fun DrawScope.drawAxisTitles(
    measurer: TextMeasurer,
    style: TextStyle,
    primary: String,
    secondary: String,
    horizontalPadding: Float,
    composedWidth: Float,
    secondaryTop: Float,
    secondaryBottom: Float,
    padding: Float = 2f,
) {
    // Measured here only for its height. drawCenteredLabel measures the same text again.
    val main = measurer.measure(primary, style)
    val mainHeight = main.size.height / density
    val gap = AxisMetrics.instance.paddedSpan(mainHeight, padding)
    drawCenteredLabel(measurer, style, primary, horizontalPadding, composedWidth, secondaryBottom + gap.dp.toPx())
    drawVerticalLabel(
        measurer = measurer,
        style = style,
        text = secondary,
        framedTop = secondaryTop,
        framedBottom = secondaryBottom,
    )
}
