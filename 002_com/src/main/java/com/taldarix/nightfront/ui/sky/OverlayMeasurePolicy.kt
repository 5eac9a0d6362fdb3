/*
 * Lays out an overlay strip as one horizontal row. START, PICKER and MID are packed from the left
 * in that order, ZOOM sits against the right edge, and FIELD sits just left of ZOOM. The fixed
 * children are measured first, then ViewportClamper.clampWindow splits the remaining width between
 * PICKER and FIELD using their max intrinsic widths. The strip fills the maximum width and is as
 * tall as its tallest child.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints

internal object OverlayMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val maxWidth = constraints.maxWidth
        val gap = OverlayGap.roundToPx()
        // Dropping the minimums lets each child take its own size instead of being stretched to
        // the panel's minimum.
        val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)

        val start = findChild(measurables, ViewStage.START)?.measure(childConstraints)
        val rotation = findChild(measurables, ViewStage.MID)?.measure(childConstraints)
        val zoom = findChild(measurables, ViewStage.ZOOM)?.measure(childConstraints)
        val picker = findChild(measurables, ViewStage.PICKER)
        val field = findChild(measurables, ViewStage.FIELD)

        // Sum of the widths of the measured START, MID and ZOOM children, with absent ones
        // counting as zero.
        val staticHeight =
            (start?.width ?: 0) +
                (rotation?.width ?: 0) +
                (zoom?.width ?: 0)
        val staticChildren = listOf(start, picker, rotation, field, zoom).count { it != null }

        val naturalPickerHeight = picker?.maxIntrinsicWidth(childConstraints.maxHeight) ?: 0
        val naturalFieldHeight = field?.maxIntrinsicWidth(childConstraints.maxHeight) ?: 0
        // There is one gap between each pair of present children, and the count is clamped so that
        // no children means no negative gap. Example: maxWidth 1000, fixed widths 100+80+60, all
        // five children and an 8 px gap give 1000 − 240 − 32 = 728.
        val availableHeight =
            maxWidth - staticHeight - gap * (staticChildren - 1).coerceAtLeast(0)
        val (capHeight, fieldHeight) =
            ViewportClamper.clampWindow(
                availableHeight = availableHeight,
                primaryNaturalHeight = naturalPickerHeight,
                secondaryNaturalHeight = naturalFieldHeight,
                minimumSecondaryHeight = MinimumSecondarySize.roundToPx(),
            )

        // PICKER and FIELD are measured only now, with their widths capped to the shares returned
        // by clampWindow.
        val capList =
            picker?.measure(
                Constraints(
                    maxWidth = capHeight,
                    maxHeight = childConstraints.maxHeight,
                ),
            )
        val fieldList =
            field?.measure(
                Constraints(
                    maxWidth = fieldHeight,
                    maxHeight = childConstraints.maxHeight,
                ),
            )

        val placed = listOf(start, capList, rotation, fieldList, zoom).filterNotNull()
        // The tallest placed child sets the strip height. That value goes to placement uncoerced,
        // so centring uses it even when the layout height is clamped to the constraints.
        val panelWidth = placed.maxOfOrNull { it.height } ?: 0
        return layout(
            maxWidth,
            panelWidth.coerceIn(constraints.minHeight, constraints.maxHeight),
        ) {
            placeChildren(
                start = start,
                zoom = zoom,
                rotation = rotation,
                capList = capList,
                panelWidth = panelWidth,
                fieldList = fieldList,
                gap = gap,
                maxWidth = maxWidth,
                scope = this,
            )
        }
    }

    private fun findChild(
        measurables: List<Measurable>,
        stage: ViewStage,
    ): Measurable? = measurables.firstOrNull { it.layoutId == stage }

    // Places a child at the given x, centred vertically in the panel.
    private fun placeChild(
        placeable: Placeable,
        scope: Placeable.PlacementScope,
        panelSize: Int,
        x: Int,
    ) {
        with(scope) {
            // placeRelative mirrors x in right-to-left layouts. The integer halving rounds the top
            // offset down, so an odd leftover pixel ends up below the child.
            placeable.placeRelative(x, (panelSize - placeable.height) / 2)
        }
    }

    private fun placeChildren(
        start: Placeable?,
        zoom: Placeable?,
        rotation: Placeable?,
        capList: Placeable?,
        panelWidth: Int,
        fieldList: Placeable?,
        gap: Int,
        maxWidth: Int,
        scope: Placeable.PlacementScope,
    ) {
        // A gap follows START and PICKER only, because MID is the last child packed from the left.
        var top = 0
        start?.let {
            placeChild(it, scope, panelWidth, top)
            top += it.width + gap
        }
        capList?.let {
            placeChild(it, scope, panelWidth, top)
            top += it.width + gap
        }
        rotation?.let { placeChild(it, scope, panelWidth, top) }
        zoom?.let {
            placeChild(it, scope, panelWidth, maxWidth - it.width)
        }
        // FIELD is right-aligned against ZOOM, with one gap between them only when ZOOM is
        // present.
        fieldList?.let {
            placeChild(
                it,
                scope,
                panelWidth,
                maxWidth - (zoom?.width ?: 0) - (if (zoom != null) gap else 0) - it.width,
            )
        }
    }
}
