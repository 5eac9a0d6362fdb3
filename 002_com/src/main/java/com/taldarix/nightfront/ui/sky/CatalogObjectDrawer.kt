/*
 * Draws the deep-sky catalog objects in the current sky view onto a Skia canvas, then places their
 * labels with Compose. drawObjects queries the view model's selection for the field. It orders the
 * hits largest first with the resolved target in front, and draws each as a projected outline or,
 * for point-like kinds, a small cross. It records a CatalogResult for every drawn object, pushes
 * the drawn bodies back into the view model and returns the results with counts and a filter
 * summary. drawLabels runs on that return value: it filters and ranks candidates, sizes a box for
 * each, keeps the subset chosen by the label placer and paints background, colour swatch and text.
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
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.skymap.CatalogFitResult
import com.taldarix.nightfront.skymap.CatalogSizing
import com.taldarix.nightfront.skymap.CelestialBody
import com.taldarix.nightfront.skymap.FieldOfView
import com.taldarix.nightfront.skymap.SkyLabelSelector as LabelPlacer
import com.taldarix.nightfront.skymap.SkyLabelSelector.Box as ScreenRect
import com.taldarix.nightfront.skymap.LoadOutcome
import com.taldarix.nightfront.skymap.ObjectCategory
import com.taldarix.nightfront.skymap.ObjectDetails
import com.taldarix.nightfront.skymap.ObjectType
import com.taldarix.nightfront.skymap.ShapeFactory
import com.taldarix.nightfront.skymap.SkyIndex
import com.taldarix.nightfront.theme.ChartColors
import com.taldarix.nightfront.ui.typography.labelFontSize
import kotlin.math.PI
import kotlin.math.max

import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathBuilder

/**
 * The returned value carries every drawn result and an ArchiveEntry holding the result count, the
 * truncation flag, the number of crosses drawn and a summary of the active filters.
 */
internal fun drawObjects(
    canvas: Canvas,
    view: SkyView,
    viewModel: SkyViewModel,
    objects: List<CatalogObject>,
    sizing: CatalogSizing?,
    highlightedObject: CatalogObject?,
    colors: ChartColors,
    selectedObject: CatalogObject?,
): SymlinkResolver {
    // With no selection available, the view model's object list is emptied before returning, so it
    // holds no bodies from an earlier call.
    val selection = viewModel.loadSelection(objects) ?: run {
        viewModel.updateObjects(emptyList())
        return SymlinkResolver(emptyList(), ArchiveEntry.factory.empty)
    }
    val fieldWidthDeg = FieldOfView.fieldOfView(view)
    // Converts the focal length in pixels to pixels per degree near the view centre; for example,
    // focalPx 1000 gives about 17.45 px per degree.
    val pixelsPerDegree = view.focalPx * PI / 180.0
    val state = viewModel.state
    val filter = selection.filterMask(state.types, state.catalogs)
    val model = viewModel.resolveObject(objects, selectedObject)
    // The minimum size passed here equals 4 screen pixels in degrees, about 0.23° at 17.45 px per
    // degree, and the search radius is the field width.
    val query = selection.search(
        raDeg = view.raDeg,
        decDeg = view.decDeg,
        radiusDeg = fieldWidthDeg,
        minSizeDeg = 4.0 / pixelsPerDegree,
        filter = filter,
    )
    val results = ArrayList<CatalogResult>()
    // Starts from the query's own truncation flag and is also set when the 2000-result cap stops
    // the loop.
    var truncatedByDisplayLimit = query.truncated
    var markersDrawn = 0
    Paint().use { paint ->
        paint.isAntiAlias = true
        paint.mode = PaintMode.STROKE
        // sortForDisplay puts the resolved target first, so it is drawn before the cap can be
        // reached.
        for (catalogObject in sortForDisplay(query.objects, model)) {
            val selected = isSameObject(catalogObject, model)
            // The resolved target is always drawn; everything else only up to the display limit.
            if (!selected && results.size >= 2000) {
                truncatedByDisplayLimit = true
                // Breaking instead of skipping is acceptable because the list is sorted largest
                // first, so only smaller objects are dropped.
                break
            }
            val fit = viewModel.history.fit(catalogObject, sizing)
            // Objects that fail the state's inclusion check are skipped, but the resolved target
            // never is.
            if (!selected && !state.isIncluded(catalogObject, fit, viewModel.history::singleFill)) continue
            val center = view.project(catalogObject.raDeg, catalogObject.decDeg)
            val category = ShapeFactory.toShape(catalogObject)
            val isSelectedOrSameTarget = isSelectedOrSame(catalogObject, highlightedObject, model)
            // Colour precedence: highlight wins, then crosses are neutral, then the fit tint when
            // a fit exists, and finally the colour of the catalog type.
            val stroke = when {
                isSelectedOrSameTarget -> colors.objectHighlight
                category.kind == ObjectDetails.MARKER -> colors.objectNeutral
                fit != null -> objectColor(fit, colors)
                else -> kindColor(ObjectType.fromCatalogType(catalogObject.otype), colors)
            }
            paint.color = stroke.toArgb()
            paint.strokeWidth = if (isSelectedOrSameTarget) 2.5f else 1.4f
            if (category.kind == ObjectDetails.MARKER) {
                if (center == null) continue
                // Crosses extend 6 px from the centre, so a 6 px margin keeps crosses that are
                // only partly on screen; an unprojectable centre skips the object.
                if (center.x < -6.0 ||
                    center.y < -6.0 ||
                    center.x > view.widthPx + 6f ||
                    center.y > view.heightPx + 6f
                ) {
                    continue
                }
                val markerSize = 6f
                val centerX = center.x.toFloat()
                val centerY = center.y.toFloat()
                canvas.drawLine(centerX - markerSize, centerY, centerX + markerSize, centerY, paint)
                canvas.drawLine(centerX, centerY - markerSize, centerX, centerY + markerSize, paint)
                // A cross is stored with sizePx 0 and no polygon, and filterLabels treats a
                // missing polygon as size 14, so crosses always qualify for a label.
                markersDrawn++
                results.add(
                    CatalogResult(
                        CelestialBody(
                            obj = catalogObject,
                            x = centerX,
                            y = centerY,
                            sizePx = 0f,
                            polygon = null,
                        ),
                        stroke,
                        describeCached(viewModel, catalogObject, sizing, fit, category),
                        isSelectedOrSameTarget,
                        selected,
                    ),
                )
                continue
            }
            val majorDeg = category.major
            val semiMajor = majorDeg * pixelsPerDegree
            // Outline resolution grows with on-screen size: a semi-major of 100 px gives 25
            // segments, while 10 px gives 2, which is clamped up to 12.
            val segments = (semiMajor / 4.0).toInt().coerceIn(12, 72)
            val raw = ShapeFactory.samplePerimeter(
                catalogObject.raDeg,
                catalogObject.decDeg,
                category,
                segments,
            )
            val samples = FloatArray(raw.size * 2)
            // At least three samples are needed for an outline, and one unprojectable sample drops
            // the whole outline.
            var allProjected = raw.size >= 3
            var minX = Double.POSITIVE_INFINITY
            var maxX = Double.NEGATIVE_INFINITY
            var minY = Double.POSITIVE_INFINITY
            var maxY = Double.NEGATIVE_INFINITY
            for ((index, coordinate) in raw.withIndex()) {
                val point = view.project(coordinate.raDeg, coordinate.decDeg)
                if (point == null) {
                    allProjected = false
                    break
                }
                samples[index * 2] = point.x.toFloat()
                samples[index * 2 + 1] = point.y.toFloat()
                minX = minOf(minX, point.x)
                maxX = maxOf(maxX, point.x)
                minY = minOf(minY, point.y)
                maxY = maxOf(maxY, point.y)
            }
            // Skips the outline only when its bounding box lies wholly outside the view; partly
            // visible outlines are drawn in full.
            if (!allProjected || maxX < 0.0 || maxY < 0.0 ||
                minX > view.widthPx || minY > view.heightPx
            ) continue
            val path = PathBuilder()
            path.moveTo(samples[0], samples[1])
            for (index in 1 until raw.size) {
                path.lineTo(samples[index * 2], samples[index * 2 + 1])
            }
            path.closePath()
            // The immutable path snapshot is released by use after drawing, and the builder is
            // closed separately on the next line.
            path.snapshot().use { canvas.drawPath(it, paint) }
            path.close()
            // When the centre itself does not project, the label anchor falls back to the middle
            // of the outline's bounding box.
            val labelX = center?.x?.toFloat() ?: ((minX + maxX) / 2).toFloat()
            val labelY = center?.y?.toFloat() ?: ((minY + maxY) / 2).toFloat()
            // Only large or highlighted outlines get a label.
            val resultLabel = if (isSelectedOrSameTarget || semiMajor.toFloat() >= 14f) {
                describeCached(viewModel, catalogObject, sizing, fit, category)
            } else {
                ""
            }
            // Small outlines are still recorded with their polygon and an empty label, so the view
            // model sees them as drawn bodies.
            results.add(
                CatalogResult(
                    CelestialBody(
                        obj = catalogObject,
                        x = labelX,
                        y = labelY,
                        sizePx = semiMajor.toFloat(),
                        polygon = samples,
                    ),
                    stroke,
                    resultLabel,
                    isSelectedOrSameTarget,
                    selected,
                ),
            )
        }
    }
    // Both crosses and outlines are handed to the view model, in drawing order.
    viewModel.updateObjects(results.map { result -> result.body })
    val filterSummary = QueryFilterSummary.from(state, query)
    return SymlinkResolver(results, ArchiveEntry(results.size, truncatedByDisplayLimit, markersDrawn, filterSummary))
}

/**
 * Sorts by catalog radius, descending. When a target is given, the list's own matching instance
 * (or the target itself if absent) goes first, and every other entry with the same catalog and
 * designation is removed, so the target appears once.
 */
internal fun sortForDisplay(objects: List<CatalogObject>, selectedObject: CatalogObject?): List<CatalogObject> {
    val ordered = objects.sortedByDescending { catalogObject -> SkyIndex.radiusDegrees(catalogObject) }
    val selected = selectedObject?.let { selectedObject ->
        ordered.firstOrNull { resolved -> isSameObject(resolved, selectedObject) } ?: selectedObject
    }
    return if (selected == null) ordered else listOf(selected) + ordered.filterNot { candidate -> isSameObject(candidate, selectedObject) }
}

/**
 * Identity is catalog plus designation; a null target never matches.
 */
internal fun isSameObject(candidate: CatalogObject, selectedObject: CatalogObject?): Boolean {
    if (selectedObject == null) return false
    return candidate.catalog == selectedObject.catalog &&
        candidate.designation == selectedObject.designation
}

/**
 * Unlike isSameObject, two nulls or the same reference count as the same target.
 */
internal fun isSameTarget(first: CatalogObject?, second: CatalogObject?): Boolean {
    return first === second ||
        (
            first != null &&
                second != null &&
                first.catalog == second.catalog &&
                first.designation == second.designation
        )
}

/**
 * Returns the list's instance equal to the target, the target itself if none matches, or null when
 * there is no target.
 */
internal fun findMatchingObject(candidates: List<CatalogObject>, selectedObject: CatalogObject?): CatalogObject? {
    return selectedObject?.let { candidate ->
        candidates.firstOrNull { catalogObject -> isSameObject(catalogObject, candidate) } ?: candidate
    }
}

/**
 * True when the candidate is the very highlighted instance, or when both the candidate and the
 * highlighted object share catalog and designation with the resolved target.
 */
internal fun isSelectedOrSame(candidate: CatalogObject, selectedObject: CatalogObject?, selectedObjectForIdentity: CatalogObject?): Boolean {
    if (selectedObject == null) return false
    if (candidate === selectedObject) return true
    return selectedObjectForIdentity != null &&
        isSameObject(candidate, selectedObjectForIdentity) &&
        isSameObject(selectedObject, selectedObjectForIdentity)
}

internal fun labelStyle(colors: ChartColors): TextStyle {
    return TextStyle(
        color = colors.labelText,
        fontSize = labelFontSize,
    )
}

/**
 * Drops focused results, keeps highlighted ones and any of size 14 px or more, orders highlighted
 * first and then larger sizes, and keeps at most 360.
 */
internal fun filterLabels(results: List<CatalogResult>): List<CatalogResult> {
    return results
        .filter { result ->
            !result.focused &&
                (result.highlighted || (if (result.body.polygon == null) 14.0f else result.body.sizePx) >= 14.0f)
        }
        .sortedWith(compareByDescending<CatalogResult> { result -> result.highlighted }.thenByDescending { result -> result.body.sizePx })
        .take(360)
}

/**
 * boxH is the horizontal extent: 3 px padding, a swatch of half the text height, a 4 px gap, the
 * text width and 3 px padding; boxW is text height plus 6. For x 100, y 50, r 10, text 40 by 12,
 * that gives 56 by 18, with left 72 and top 62, placed below the object.
 */
internal fun labelBounds(x: Float, y: Float, r: Float, textWidth: Float, textHeight: Float, canvasWidth: Float, canvasHeight: Float): ScreenRect {
    val boxH = 3f + textHeight * 0.5f + 4f + textWidth + 3f
    val boxW = textHeight + 6f
    val gap = 2f
    val preferredTop = y + max(r, 6f) + gap
    // The max(2f, …) bound keeps the coerceIn range valid when the canvas is narrower than the
    // box, pinning the box to the 2 px margin instead of throwing.
    val left = (x - boxH / 2f).coerceIn(2f, max(2f, canvasWidth - boxH - 2f))
    val top = preferredTop.coerceIn(2f, max(2f, canvasHeight - boxW - 2f))
    return ScreenRect(left, top, left + boxH, top + boxW)
}

/**
 * Needs the value returned by drawObjects and draws nothing when no result passes filterLabels.
 */
internal fun drawLabels(scope: DrawScope, results: SymlinkResolver, colors: ChartColors, textMeasurer: TextMeasurer) {
    val candidates = filterLabels(results.entries)
    if (candidates.isEmpty()) return
    val textStyle = labelStyle(colors)
    val measurements = candidates.map { result -> textMeasurer.measure(result.label, textStyle) }
    val rects = candidates.mapIndexed { index, result ->
        val measurement = measurements[index]
        labelBounds(
            x = result.body.x,
            y = result.body.y,
            r = result.body.sizePx / 2f,
            textWidth = measurement.size.width.toFloat(),
            textHeight = measurement.size.height.toFloat(),
            canvasWidth = scope.size.width,
            canvasHeight = scope.size.height,
        )
    }
    // The chosen values are indices shared by candidates, measurements and rects, which were built
    // in the same order.
    val chosen = LabelPlacer.selectNonOverlapping(rects)
    chosen.forEach { index ->
        val rect = rects[index]
        val measurement = measurements[index]
        val boxHeight = measurement.size.height.toFloat()
        scope.drawRect(colors.labelBackground, topLeft = Offset(rect.left, rect.top), size = Size(rect.right - rect.left, rect.bottom - rect.top))
        val swatchSize = boxHeight * 0.5f
        val swatchLeft = rect.left + 3f
        // Centres the swatch vertically within the text-height band below the 3 px top padding.
        val swatchTop = rect.top + 3f + (boxHeight - swatchSize) / 2f
        // Alpha is forced to 1 so the swatch shows the object's colour fully opaque.
        scope.drawRect(candidates[index].color.copy(alpha = 1f), topLeft = Offset(swatchLeft, swatchTop), size = Size(swatchSize, swatchSize))
        // The text offset repeats the widths used in labelBounds, so the text ends 3 px before the
        // box's right edge.
        val textLeft = rect.left + 3f + swatchSize + 4f
        val textTop = rect.top + 3f
        scope.drawText(measurement, topLeft = Offset(textLeft, textTop))
    }
}

private fun objectColor(fit: CatalogFitResult, colors: ChartColors): Color {
    // Maps each fit outcome to its chart colour; an unknown fit uses the neutral object colour.
    return when (fit.tint) {
        LoadOutcome.Fits -> colors.fitGood
        is LoadOutcome.Panels -> colors.fitPanels
        LoadOutcome.TooSmall -> colors.fitTooSmall
        LoadOutcome.TooLarge -> colors.fitTooLarge
        LoadOutcome.Unknown -> colors.objectNeutral
    }
}

private fun kindColor(kind: ObjectType, colors: ChartColors): Color {
    return when (kind) {
        ObjectType.GALAXY -> colors.galaxy
        ObjectType.NEBULA -> colors.nebula
        ObjectType.DARK -> colors.darkNebula
        ObjectType.CLUSTER -> colors.cluster
        ObjectType.OTHER -> colors.otherObject
    }
}

private fun describeCached(
    viewModel: SkyViewModel,
    catalogObject: CatalogObject,
    sizing: CatalogSizing?,
    fit: CatalogFitResult?,
    category: ObjectCategory,
): String {
    // The lambda builds the text through describeObject, and history.label, given the object and
    // sizing, decides whether it runs.
    return viewModel.history.label(catalogObject, sizing) { describeObject(catalogObject, fit, category) }
}

private fun describeObject(catalogObject: CatalogObject, fit: CatalogFitResult?, category: ObjectCategory): String {
    return CatalogLabels.placementLabel(catalogObject, fit, category)
}
