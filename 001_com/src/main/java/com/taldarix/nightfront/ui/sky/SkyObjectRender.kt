/*
 * Draws the catalog objects that fall inside the current sky projection onto a Skia canvas, then
 * lays out their text labels in a Compose DrawScope. drawVisibleObjects queries the catalog index
 * around the projection centre and passes each hit through the filter and fit cache. It draws a
 * cross for marker objects and a projected outline for the rest, and records each drawn item in
 * both the returned result and catalogState.placed. drawLabels runs afterwards on that result: it
 * picks which items get labels, places a box below each object and draws only the boxes that
 * LabelLayout keeps. The private helpers pick colours by fit status or object type and fetch label
 * text through the fit cache.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import com.taldarix.nightfront.astro.SkyProjection
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.skymap.CatalogFitResult
import com.taldarix.nightfront.skymap.CatalogIndex
import com.taldarix.nightfront.skymap.FieldRadius
import com.taldarix.nightfront.skymap.LabelLayout
import com.taldarix.nightfront.skymap.ObjectShape
import com.taldarix.nightfront.skymap.ObjectSize
import com.taldarix.nightfront.skymap.ObjectSizes
import com.taldarix.nightfront.skymap.ObjectType
import com.taldarix.nightfront.skymap.PanelStatus
import com.taldarix.nightfront.skymap.PlacedObject
import com.taldarix.nightfront.skymap.RigView
import com.taldarix.nightfront.ui.components.LabelFonts
import com.taldarix.nightfront.ui.theme.AppColors
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathBuilder
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

fun drawVisibleObjects(
    canvas: Canvas,
    projection: SkyProjection,
    catalogState: SkyCatalogState,
    catalog: List<CatalogObject>,
    rig: RigView?,
    selected: CatalogObject?,
    colors: AppColors,
): SkyRenderResult {
    // With no index for this catalog, placed is cleared so positions from an earlier frame are not
    // kept, and an empty result is returned.
    val index = catalogState.indexFor(catalog)
    if (index == null) {
        catalogState.placed = emptyList()
        return SkyRenderResult(emptyList(), RenderStats.empty())
    }

    // The fourth query argument shrinks as the field widens: a 60° field is about 1.047 rad and
    // gives about 3.82, while a 10° field gives about 22.9.
    val fovRad = projection.fovDeg * PI / 180.0
    val radiusDeg = FieldRadius.compute(projection)
    val query = index.query(
        projection.ra0, projection.dec0, radiusDeg,
        4.0 / fovRad,
    )

    val filter = catalogState.filter
    val items = ArrayList<SkyRenderItem>()
    var markers = 0
    // truncated starts from the query's own flag and is set again when the 2000-item cap is
    // reached.
    var truncated = query.truncated

    Paint().use { paint ->
        paint.isAntiAlias = true
        paint.mode = PaintMode.STROKE
        // Largest first so small objects draw on top of big ones.
        val ordered = query.objects.sortedByDescending { CatalogIndex.geometry.angularSizeDeg(it) }
        for (obj in ordered) {
            // The cap counts added items, not every candidate. Because candidates are sorted
            // largest first, the objects dropped here are never larger than any object already
            // drawn.
            if (items.size >= 2000) {
                truncated = true
                break
            }
            val fitResult = catalogState.fitCache.getFitResult(obj, rig)
            if (!filter.accepts(obj, fitResult, catalogState.fitCache::surfaceBrightness)) continue

            val center = projection.project(obj.ra, obj.dec)

            val size = ObjectSizes.sizeOf(obj)
            val isSelected = obj === selected
            // Colour precedence is selection first, then neutral for every marker regardless of
            // fit, then fit status, then object type.
            val color = when {
                isSelected -> colors.selectedColor
                size.shape == ObjectShape.MARKER -> colors.neutralColor
                fitResult != null -> fitResult.symbolColor(colors)
                else -> ObjectType.fromCode(obj.typeCode).typeColor(colors)
            }
            paint.color = color.toArgb()
            paint.strokeWidth = if (isSelected) 2.5f else 1.4f

            val placed: PlacedObject
            if (size.shape == ObjectShape.MARKER) {
                if (center == null) continue
                // The 6 px slack matches the arm length of the cross, so a marker whose cross
                // still reaches the canvas edge is drawn.
                if (center.x < -6 || center.y < -6 ||
                    center.x > projection.width + 6 || center.y > projection.height + 6
                ) continue
                val cx = center.x.toFloat()
                val cy = center.y.toFloat()
                canvas.drawLine(cx - 6f, cy, cx + 6f, cy, paint)
                canvas.drawLine(cx, cy - 6f, cx, cy + 6f, paint)
                markers++
                placed = PlacedObject(obj, cx, cy, 0f, null)
            } else {
                val extentRad = size.extent * fovRad
                // Vertex count scales with extentRad and is clamped: 100 gives 25, 20 gives 5
                // which is raised to 12, and 400 gives 100 which is lowered to 72.
                val vertices = (extentRad / 4.0).toInt().coerceIn(12, 72)
                val outline = ObjectSizes.outline(obj.ra, obj.dec, size, vertices)
                val flat = FloatArray(outline.size * 2)
                // flat holds interleaved x,y pairs. allProjected starts false for outlines with
                // fewer than 3 points, so those are skipped as not forming a polygon.
                var allProjected = outline.size >= 3
                var polyMinX = Double.POSITIVE_INFINITY
                var polyMaxX = Double.NEGATIVE_INFINITY
                var polyMinY = Double.POSITIVE_INFINITY
                var polyMaxY = Double.NEGATIVE_INFINITY
                // Each outline point is projected while its bounding box is tracked, and a single
                // unprojectable point abandons the object.
                for ((i, p) in outline.withIndex()) {
                    val gp = projection.project(p.ra, p.dec)
                    if (gp == null) {
                        allProjected = false
                        break
                    }
                    flat[2 * i] = gp.x.toFloat()
                    flat[2 * i + 1] = gp.y.toFloat()
                    polyMinX = min(polyMinX, gp.x); polyMaxX = max(polyMaxX, gp.x)
                    polyMinY = min(polyMinY, gp.y); polyMaxY = max(polyMaxY, gp.y)
                }
                // Skip objects whose outline cannot be fully projected.
                if (!allProjected) continue
                // The object is culled only when its whole bounding box lies past one canvas edge,
                // so partly visible outlines still draw.
                if (polyMaxX < 0 || polyMaxY < 0 ||
                    polyMinX > projection.width || polyMinY > projection.height
                ) continue
                val path = PathBuilder()
                path.moveTo(flat[0], flat[1])
                for (i in 1 until outline.size) path.lineTo(flat[2 * i], flat[2 * i + 1])
                path.closePath()
                // The path snapshot is drawn and released by use. The builder is then closed as
                // well, which frees its native object.
                path.snapshot().use { canvas.drawPath(it, paint) }
                path.close()

                // The label anchor is the projected centre when it exists, otherwise the midpoint
                // of the outline's bounding box.
                val epicenterX = center?.x?.toFloat() ?: ((polyMinX + polyMaxX) / 2).toFloat()
                val epicenterY = center?.y?.toFloat() ?: ((polyMinY + polyMaxY) / 2).toFloat()
                // Label text is built only when drawLabels would show it, because drawLabels
                // applies the same 14 threshold to placed.size, which holds extentRad.
                val showLabel = isSelected || extentRad.toFloat() >= 14f
                val label = if (showLabel) {
                    catalogState.labelText(obj, rig, fitResult, size)
                } else ""
                placed = PlacedObject(obj, epicenterX, epicenterY, extentRad.toFloat(), flat)
                items.add(SkyRenderItem(placed, color, label, isSelected))
                continue
            }
            // Only marker objects reach this point — polygon objects continue above.
            items.add(
                SkyRenderItem(
                    placed = placed,
                    color = color,
                    label = catalogState.labelText(obj, rig, fitResult, size),
                    isTarget = isSelected,
                )
            )
        }
    }

    // placed keeps the drawn items in draw order, largest first.
    catalogState.placed = items.map { it.placed }
    return SkyRenderResult(items, RenderStats(items.size, truncated, markers))
}

fun DrawScope.drawLabels(
    result: SkyRenderResult,
    colors: AppColors,
    measurer: TextMeasurer,
) {
    // Label the selected object, markers, and outlines that are large enough.
    val candidates = result.items.filter {
        it.isTarget || (if (it.placed.polygon == null) 14f else it.placed.size) >= 14f
    }
    // Selected first, then largest.
    val ordered = candidates.sortedWith(
        compareByDescending<SkyRenderItem> { it.isTarget }
            .thenByDescending { it.placed.size }
    )
    // After sorting, the cap of 360 keeps the selected object and the largest items.
    val limited = ordered.take(360)
    if (limited.isEmpty()) return

    val styles = limited.map { item ->
        TextStyle(
            color = item.color,
            fontSize = LabelFonts.LABEL_SP,
        )
    }
    val layouts = limited.mapIndexed { i, item -> measurer.measure(item.label, styles[i]) }

    val canvasW = size.width
    val canvasH = size.height
    val boxes = ArrayList<LabelLayout.Box>()
    for ((i, item) in limited.withIndex()) {
        val tl = layouts[i]
        val w = tl.size.width.toFloat()
        val h = tl.size.height.toFloat()
        // The label top sits below the centre by half the size, at least 6 px, plus a 2 px gap.
        // For example, size 40 at centreY 100 gives 122, and a marker at 100 gives 108.
        val topLabel = item.placed.centerY + (item.placed.size / 2f).coerceAtLeast(6f) + 2f
        // The label is centred horizontally and kept 2 px from the edges. max(2f, …) keeps the
        // range valid when the label is wider than the canvas minus 4, which pins it at 2.
        val lx = (item.placed.centerX - w / 2f).coerceIn(2f, max(2f, canvasW - w - 2f))
        val ly = topLabel.coerceIn(2f, max(2f, canvasH - h - 2f))
        boxes.add(LabelLayout.Box(lx, ly, lx + w, ly + h))
    }
    // The returned indices refer to boxes, which lines up by position with layouts and limited.
    val keep = LabelLayout.selectNonOverlapping(boxes)
    for (idx in keep) {
        val box = boxes[idx]
        drawRect(
            color = colors.labelBackground,
            topLeft = Offset(box.left, box.top),
            size = Size(box.right - box.left, box.bottom - box.top),
        )
        drawText(layouts[idx], topLeft = Offset(box.left, box.top))
    }
}

// ---------- styling ----------

private fun ObjectType.typeColor(colors: AppColors): Color =
    when (this) {
        ObjectType.GALAXY -> colors.galaxyColor
        ObjectType.NEBULA -> colors.nebulaColor
        ObjectType.DARK -> colors.darkColor
        ObjectType.CLUSTER -> colors.clusterColor
        ObjectType.OTHER -> colors.otherColor
    }

/**
 * Panels is matched with is, so any Panels instance maps to panelsColor.
 */
private fun CatalogFitResult.symbolColor(colors: AppColors): Color =
    when (tint) {
        PanelStatus.Fits -> colors.fitsColor
        is PanelStatus.Panels -> colors.panelsColor
        PanelStatus.TooSmall -> colors.tooSmallColor
        PanelStatus.TooLarge -> colors.tooLargeColor
        PanelStatus.Unknown -> colors.neutralColor
    }

/**
 * Text comes from fitCache keyed by object and rig, with a lambda that builds it through
 * describeObject.
 */
private fun SkyCatalogState.labelText(
    obj: CatalogObject,
    rig: RigView?,
    fit: CatalogFitResult?,
    size: ObjectSize,
): String = fitCache.getLabel(obj, rig) {
    describeObject(obj, fit, size)
}

private fun describeObject(
    obj: CatalogObject,
    fit: CatalogFitResult?,
    size: ObjectSize,
): String = SkyFormatter.describer.describe(obj, fit, size)
