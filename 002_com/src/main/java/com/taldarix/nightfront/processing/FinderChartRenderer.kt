package com.taldarix.nightfront.processing

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import java.util.Locale
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws a finder chart for a photometry measurement: the solved detection image with the
 * target (green) and comparison (red) stars ringed and labelled, a compass rose with scale
 * bar in its corner, and a colour legend underneath, encoded as a JPEG that fits the upload limit.
 */
object FinderChartRenderer {

    /** The result of rendering a finder chart. */
    sealed class ChartOutcome {
        /** The finished JPEG plus any caveat to surface; [note] is null when nothing is amiss. */
        class Rendered(
            val bytes: ByteArray,
            val poolFactor: Int,
            val scale: Double,
            val width: Int,
            val height: Int,
            val footerTop: Int,
            val note: String?,
        ) : ChartOutcome()

        /** The chart cannot be drawn; [reason] is shown to the user instead. */
        data class Skipped(val reason: String) : ChartOutcome()
    }

    /**
     * Resolves the solved detection image the photometry was measured on, via the photometry
     * record. Unavailable when the run is not NightFront's own, the record keeps no matching
     * field, or the image is missing or changed since it was measured.
     */
    fun resolveSolvedImage(
        nightDir: Path,
        solvedBy: String?,
        readRecord: (Path) -> TransitPhotometryRecord.LoadResult = TransitPhotometryRecord.Companion::load,
    ): ImageLookup {
        // A null solvedBy means the run has no solved image to look up.
        if (solvedBy == null) {
            return ImageLookup.Unavailable(
                "this AperturePhotometry run is not NightFront's own, so where it measured the stars is not known",
            )
        }
        return when (val loaded = readRecord(nightDir)) {
            is TransitPhotometryRecord.LoadResult.Ok -> {
                // field is null when the record keeps none or when it belongs to another solved
                // image; the stem is compared ignoring case.
                val field = loaded.record.field?.takeIf { it.stem.equals(solvedBy, ignoreCase = true) }
                when {
                    field == null -> ImageLookup.Unavailable(
                        "NightFront kept no star positions for this AperturePhotometry run (it ran before they " +
                            "were kept) — calibrate and measure the night again for one",
                    )
                    // isUpToDate gets the same absolute, normalised path that Ok carries.
                    !loaded.record.isUpToDate(nightDir, nightDir.resolve(field.image).toAbsolutePath().normalize()) -> ImageLookup.Unavailable(
                        "the solved detection image ${
                            nightDir.resolve(field.image).toAbsolutePath().normalize()
                                .fileName?.toString() ?: field.image
                        } is missing or changed since AperturePhotometry measured it",
                    )
                    else -> ImageLookup.Ok(nightDir.resolve(field.image).toAbsolutePath().normalize(), field)
                }
            }
            is TransitPhotometryRecord.LoadResult.Unreadable -> ImageLookup.Unavailable(
                "the photometry record cannot be read (${loaded.reason})",
            )
        }
    }

    /** Where the chart's detection image comes from, or why it cannot be drawn. */
    sealed class ImageLookup {
        data class Ok(val image: Path, val field: TransitPhotometryRecord.Field) : ImageLookup()
        data class Unavailable(val reason: String) : ImageLookup()
    }

    /**
     * Builds the photometry record's compass (image-pixel displacements of the sky-probe points
     * from the field centre). Null when any point is missing or the compass is not usable.
     */
    fun buildCompass(centre: LocatedPoint?, north: LocatedPoint?, east: LocatedPoint?): TransitPhotometryRecord.Compass? {
        // Any missing coordinate gives no compass rather than a partial one.
        val cx = centre?.x ?: return null
        val cy = centre.y ?: return null
        val nx = north?.x ?: return null
        val ny = north.y ?: return null
        val ex = east?.x ?: return null
        val ey = east.y ?: return null
        // These are displacements from the centre in image pixels, for north and east.
        return TransitPhotometryRecord.Compass(nx - cx, ny - cy, ex - cx, ey - cy)
            .takeIf { it.isUsable() }
    }

    /**
     * Sky points [PROBE_ARCSEC] north and east of [centre], projected to measure the chart's
     * compass. Null when the centre is not finite or cos(dec) falls below [MIN_COS_DEC].
     */
    fun computeSkyProbes(centre: SkyPoint): Probes? {
        val arcsecRadians = Math.toRadians(PROBE_ARCSEC / 3600.0)
        if (!centre.raDeg.isFinite() || !centre.decDeg.isFinite()) return null
        val decRadians = Math.toRadians(centre.decDeg)
        // Near the pole the east step above divides by cos(dec), which tends to zero, so east has
        // no defined direction.
        if (cos(decRadians) < MIN_COS_DEC) return null
        // North: same RA, dec + arcsec — or, beyond the pole, through the pole and back down.
        val north =
            if (centre.decDeg + PROBE_ARCSEC / 3600.0 <= 90.0) {
                SkyPoint("nightfront:north", centre.raDeg, centre.decDeg + PROBE_ARCSEC / 3600.0)
            } else {
                // Past the pole the probe comes back down on the far meridian. For example, dec
                // 89.99° plus 1/60° is 90.0067°, which becomes dec 89.9933° at RA + 180°.
                SkyPoint("nightfront:north", (centre.raDeg + 180.0).mod(360.0), 180.0 - (centre.decDeg + PROBE_ARCSEC / 3600.0))
            }
        // East: increasing RA at fixed dec is the increasing-east tangent direction.
        val dec2 = Math.toDegrees(asin(sin(decRadians) * cos(arcsecRadians)))
        // This is the point one probe distance along the great circle heading east. sin(dec2) =
        // sin(dec)·cos(arc), so dec2 sits slightly toward the equator. The RA step grows as
        // 1/cos(dec): at dec 0° it is 1/60°, and at dec 60° it is about 2/60°.
        val dRa = Math.toDegrees(
            atan2(sin(arcsecRadians), cos(decRadians) * cos(arcsecRadians)),
        )
        val east = SkyPoint("nightfront:east", (centre.raDeg + dRa).mod(360.0), dec2)
        return Probes(north, east)
    }

    /** The two sky points projected to measure the compass, one arcminute from the centre. */
    data class Probes(val north: SkyPoint, val east: SkyPoint)

    /**
     * @param solved the detection image's [ImageLookup.Ok] from [resolveSolvedImage].
     * @param hostName the target's resolved AAVSO name, for the legend.
     * @param comparisonNames the comparison star names in the file's #NOTES numbering.
     * @param size the preview source's largest dimension, for decoding.
     * @param limitBytes the upload ceiling; the chart is scaled down until it fits.
     * @param renderSource decoder for the detection image.
     * @param encodeJpeg encoder for the finished chart.
     */
    fun renderChart(
        solved: ImageLookup.Ok,
        hostName: String,
        comparisonNames: List<String>,
        limitBytes: Long = 1_800_000L,
        size: Int = 2000,
        renderSource: (Path, Int, Int) -> DecodeResult = ::renderSourceImage,
        encodeJpeg: (BufferedImage) -> ByteArray = ::jpeg,
    ): ChartOutcome {
        val field = solved.field
        val solvedName = solved.image.fileName?.toString() ?: field.image
        /**
         * The preview fits within size × size. sourceWidth and sourceHeight still give the full
         * image's size.
         */
        return when (val decoded = renderSource(solved.image, size, size)) {
            is DecodeResult.Unsupported -> ChartOutcome.Skipped(describeUnreadableSolvedImage(solvedName, decoded.reason))
            is DecodeResult.Failed -> ChartOutcome.Skipped(describeUnreadableSolvedImage(solvedName, decoded.reason))
            is DecodeResult.Ok -> {
                val source = decoded.preview
                // The record's coordinates were measured on this image; if its size is not the
                // one the record keeps, it is not the image that was measured.
                if (source.sourceWidth != field.width || source.sourceHeight != field.height) {
                    ChartOutcome.Skipped(describeSizeMismatch(source.sourceWidth, source.sourceHeight, field.width, field.height))
                } else {
                    val stretched = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_RGB)
                    // The stretch yields one byte per preview pixel in row-major order. It is
                    // copied into all three channels to give a grey RGB image.
                    val bytes = StretchSolver.renderBytes(source, StretchSolver.stretchCurve(StretchSolver.summarize(source)))
                    for (y in 0 until source.height) {
                        for (x in 0 until source.width) {
                            // Byte is signed, so the mask maps −1 to 255.
                            val luminance = bytes[y * source.width + x].toInt() and 0xff
                            stretched.setRGB(x, y, (luminance shl 16) or (luminance shl 8) or luminance)
                        }
                    }
                    // A stored compass is checked again, and an unusable one is treated as absent,
                    // which triggers the note.
                    val compass = field.compass?.takeIf { it.isUsable() }
                    val labels = buildStarLabels(field, comparisonNames)
                    // Start at full detail and step down by 0.8 until the encoded chart fits the limit.
                    var scale = 1.0
                    // Stop once the chart would be below 600 px across.
                    do {
                        // At least 1 px, because BufferedImage rejects zero sizes.
                        val width = (source.width * scale).roundToInt().coerceAtLeast(1)
                        val height = (source.height * scale).roundToInt().coerceAtLeast(1)
                        // scale is the rounded width over the source width, not the loop's raw
                        // scale, so markers line up with the pixels actually drawn. For example,
                        // 1001 × 0.8 rounds to 801, giving a scale of 0.8002.
                        val rendered = drawFinderChart(
                            image = stretched, width = width, height = height,
                            scale = width.toDouble() / source.width, poolFactor = source.poolFactor,
                            labels = labels, compass = compass, hostName = hostName,
                            comparisonCount = labels.count { !it.host },
                        )
                        val encoded = encodeJpeg(rendered)
                        if (encoded.size <= limitBytes) {
                            // footerTop is the chart height, where the colour key begins.
                            return ChartOutcome.Rendered(
                                bytes = encoded, poolFactor = source.poolFactor, scale = width.toDouble() / source.width,
                                width = rendered.width, height = rendered.height, footerTop = height,
                                note = when {
                                    compass == null ->
                                        "no north and east arrows or scale bar: NightFront kept no orientation for " +
                                            "this AperturePhotometry run (it ran before one was kept) — run Photometry " +
                                            "again for them"
                                    else -> null
                                },
                            )
                        }
                        // The size check runs only after shrinking, so scale 1.0 is always tried,
                        // even for a source under 600 px. For a 2000 px source the tries are 2000,
                        // 1600, 1280, 1024, 819 and 655; 524 ends the loop.
                        scale *= 0.8
                    } while (max(source.width, source.height) * scale >= 600)
                    // Reached only when every size tried encoded above limitBytes.
                    ChartOutcome.Skipped(describeUploadLimit(limitBytes))
                }
            }
        }

    }

    /**
     * Finder labels in the light curve's vocabulary: the host is "T1" and the comparisons are
     * numbered C1… in the order the file's #NOTES lists them. A comparison is resolved against
     * the preserved positions by exact name first, then case-insensitively.
     */
    /** A measured star plotted on the finder chart, under its light-curve identifier. */
    data class Label(val text: String, val name: String, val x: Double, val y: Double, val host: Boolean)

    /**
     * The host is always first. A comparison not found in the field is dropped, but later ones
     * keep their #NOTES index, so the numbering can skip, as in C1, C3.
     */
    fun buildStarLabels(field: TransitPhotometryRecord.Field, comparisonNames: List<String>): List<Label> =
        buildList {
            add(Label("T1", field.host.name, field.host.x, field.host.y, host = true))
            for ((index, name) in comparisonNames.withIndex()) {
                // Exact matches are tried first, so two names differing only in case each resolve
                // to their own entry.
                val located = field.comparisons.firstOrNull { it.name == name }
                    ?: field.comparisons.firstOrNull { it.name.equals(name, ignoreCase = true) }
                if (located != null) add(Label("C${index + 1}", located.name, located.x, located.y, host = false))
            }
        }

    /**
     * sortedWith is stable, so comparisons keep their #NOTES order among themselves.
     */
    private class LabelOrder : Comparator<Label> {
        override fun compare(a: Label, b: Label): Int =
            compareValues(a.host, b.host) // comparisons (false) sort before the host (true)
    }

    private fun drawFinderChart(
        image: BufferedImage,
        width: Int,
        height: Int,
        scale: Double,
        poolFactor: Int,
        labels: List<Label>,
        compass: TransitPhotometryRecord.Compass?,
        hostName: String,
        comparisonCount: Int,
    ): BufferedImage {
        val footerHeight = footerHeight(width)
        // The output is taller than the chart by the footer band.
        val out = BufferedImage(width, height + footerHeight, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        try {
            // These hints are set before drawImage so the downscale uses bilinear interpolation.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.drawImage(image, 0, 0, width, height, null)

            // Antialiasing is turned on only after the image is drawn, so it applies to the
            // markers and text.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)

            val radius = markerRadius(width, height)
            // The label font is 1.5× the marker radius, at least 12 pt.
            g.font = Font(Font.SANS_SERIF, Font.BOLD, (radius * 1.5).roundToInt().coerceAtLeast(12))
            val fm = g.fontMetrics

            // Comparisons first so the host ring draws on top of any overlap.
            for (star in labels.sortedWith(LabelOrder())) {
                val colour = if (star.host) HOST_COLOR else COMPARISON_COLOR
                // Record positions are in full-resolution pixels and the preview is pooled. For
                // example, x 1200 with pool 2 and scale 0.8 lands at 480.
                val cx = scaleToPixels(star.x, poolFactor, scale)
                val cy = scaleToPixels(star.y, poolFactor, scale)
                g.color = colour
                g.stroke = BasicStroke(2f)
                g.draw(markerCircle(cx, cy, radius))
                // Thinner outer ring.
                g.stroke = BasicStroke(1.2f)
                g.draw(markerCircle(cx, cy, radius * 1.45))

                val label = star.text
                val labelWidth = fm.stringWidth(label)
                val onRight = cx + radius * 1.45 + 4 + labelWidth
                // The label goes right of the outer ring when it fits inside the width, otherwise
                // to its left.
                val labelX = if (onRight <= width) cx + radius * 1.45 + 4 else cx - radius * 1.45 - 4 - labelWidth
                // The baseline centres the text on the star. It is clamped so the text's top stays
                // inside the image and it never spills into the footer.
                val baseline = (cy + (fm.ascent - fm.descent) / 2.0).coerceIn(fm.ascent.toDouble(), (height - 2).toDouble())
                drawOutlinedText(g, label, labelX.toFloat(), baseline.toFloat(), colour)
            }

            // The rose is drawn after the markers, so it covers any star under its corner.
            if (compass != null) drawCompassRose(g, width, height, compass, poolFactor, scale)

            // Footer: colour key naming the host and the number of comparisons.
            g.color = FOOTER_COLOR
            g.fillRect(0, height, width, footerHeight)
            g.font = Font(Font.SANS_SERIF, Font.PLAIN, (footerHeight / 2).coerceAtLeast(11))
            val fmFooter = g.fontMetrics
            val textY = (height + footerHeight / 2.0 + (fmFooter.ascent - fmFooter.descent) / 2.0).toFloat()
            var x = 10f
            // Both halves depend on describeStarSummary holding " · " exactly once, which every
            // branch does. The target half is drawn green and the comparison half red.
            val targetLabel = describeStarSummary(hostName, comparisonCount).substringBefore(" · ")
            g.color = HOST_COLOR
            g.drawString(targetLabel, x, textY)
            x += fmFooter.stringWidth(targetLabel)
            g.color = SEPARATOR_COLOR
            g.drawString(" · ", x, textY)
            x += fmFooter.stringWidth(" · ")
            g.color = COMPARISON_COLOR
            g.drawString(describeStarSummary(hostName, comparisonCount).substringAfter(" · "), x, textY)
        } finally {
            g.dispose()
        }
        return out
    }

    private fun drawCompassRose(
        g: Graphics2D,
        width: Int,
        height: Int,
        compass: TransitPhotometryRecord.Compass,
        poolFactor: Int,
        scale: Double,
    ) {
        // The rose is one sixth of the smaller dimension, at least 70 px, inset by a tenth of
        // itself, at least 8 px.
        val roseSize = (minOf(width, height) / 6).coerceAtLeast(70)
        val margin = (roseSize / 10).coerceAtLeast(8)
        val box = Rectangle(margin, margin, roseSize, roseSize)

        // Translucent backing so every arrow and label reads against any sky.
        val previousComposite = g.composite
        g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f)
        g.color = Color.BLACK
        g.fill(box)
        // The composite is restored so the frame, arrows and letters draw opaque over the
        // translucent backing.
        g.composite = previousComposite
        g.color = FRAME_COLOR
        g.stroke = BasicStroke(1.5f)
        g.draw(box)

        g.font = Font(Font.SANS_SERIF, Font.BOLD, (roseSize / 7).coerceAtLeast(11))
        val fm = g.fontMetrics
        val centerX = box.centerX
        val centerY = box.centerY
        val arrowLength = roseSize * 0.32

        for ((dxImg, dyImg, label) in listOf(
            Triple(compass.northDx, compass.northDy, "N"),
            Triple(compass.eastDx, compass.eastDy, "E"),
        )) {
            // Only the direction is used; the arrow length comes from the rose size. Image y grows
            // downward, so dy is used as is.
            val norm = hypot(dxImg, dyImg)
            val ux = dxImg / norm
            val uy = dyImg / norm
            val tipX = centerX + ux * arrowLength
            val tipY = centerY + uy * arrowLength
            g.color = COMPASS_COLOR
            g.stroke = BasicStroke(2f)
            g.draw(Line2D.Double(centerX.toDouble(), centerY.toDouble(), tipX, tipY))

            // Arrowhead: isoceles triangle at the tip.
            val head = roseSize * 0.08
            val arrow = Path2D.Double().apply {
                moveTo(tipX, tipY)
                // The base corners sit 1.6·head back along the arrow and one head either side of
                // it.
                lineTo(tipX - ux * head * 1.6 - uy * head, tipY - uy * head * 1.6 + ux * head)
                lineTo(tipX - ux * head * 1.6 + uy * head, tipY - uy * head * 1.6 - ux * head)
                closePath()
            }
            g.fill(arrow)

            // The letter sits past the tip by 0.6 of a line height so it clears the arrowhead.
            val labelX = centerX + ux * (arrowLength + fm.height * 0.6)
            val labelY = centerY + uy * (arrowLength + fm.height * 0.6)
            val labelWidth = fm.stringWidth(label)
            drawOutlinedText(g, label, (labelX - labelWidth / 2.0).toFloat(), (labelY + (fm.ascent - fm.descent) / 2.0).toFloat(), COMPASS_COLOR)
        }

        // Scale bar at the top right edge, labelled with the nice arcminute value that fits.
        val pixelsPerArcmin = compass.meanLength() / poolFactor * scale
        val barArcmin = pickScaleStep(pixelsPerArcmin, width)
        val barLength = barArcmin * pixelsPerArcmin
        // The bar sits at the right edge, clear of the rose in the left corner. Room is left above
        // it for the label drawn at barY − tick − 3.
        val barY = margin + fm.height + 6.0
        val barRight = width.toDouble() - margin - 4
        val barLeft = barRight - barLength
        val tick = max(5.0, roseSize * 0.06)
        g.color = COMPASS_COLOR
        g.stroke = BasicStroke(2f)
        g.draw(Line2D.Double(barLeft, barY, barRight, barY))
        g.draw(Line2D.Double(barLeft, barY - tick, barLeft, barY + tick))
        g.draw(Line2D.Double(barRight, barY - tick, barRight, barY + tick))
        val barLabel = formatArcminutes(barArcmin)
        drawOutlinedText(g, barLabel, ((barLeft + barRight) / 2 - fm.stringWidth(barLabel) / 2.0).toFloat(), (barY - tick - 3).toFloat(), COMPASS_COLOR)
    }

    internal fun jpeg(image: BufferedImage): ByteArray {
        // Throws when the runtime has no JPEG writer.
        val writer = ImageIO.getImageWritersByFormatName("jpeg").asSequence().firstOrNull()
            ?: error("no JPEG writer is available")
        val out = ByteArrayOutputStream()
        try {
            // use closes the stream before toByteArray, so all written bytes are in out.
            ImageIO.createImageOutputStream(out).use { stream ->
                writer.output = stream
                val param = writer.defaultWriteParam
                param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                // With explicit mode, quality 0.85 applies instead of the writer's default.
                param.compressionQuality = 0.85f
                writer.write(null, IIOImage(image, null, null), param)
            }
        } finally {
            // The writer is disposed even when the write throws.
            writer.dispose()
        }
        return out.toByteArray()
    }

    private fun markerCircle(cx: Double, cy: Double, radius: Double): Ellipse2D.Double =
        Ellipse2D.Double(cx - radius, cy - radius, 2 * radius, 2 * radius)

    private fun drawOutlinedText(g: Graphics2D, text: String, x: Float, y: Float, colour: Color) {
        g.color = Color.BLACK
        // Eight black copies offset by 1.5 px form the outline, then the coloured text is drawn
        // over them.
        for (ox in -1..1) for (oy in -1..1) {
            if (ox != 0 || oy != 0) g.drawString(text, x + ox * 1.5f, y + oy * 1.5f)
        }
        g.color = colour
        g.drawString(text, x, y)
    }

    private fun renderSourceImage(path: Path, width: Int, height: Int): DecodeResult =
        PreviewLoader.loadPreview(path, width, height)

    // ---------- pure helpers ----------

    private val scaleSteps = listOf(0.25, 0.5, 1.0, 2.0, 3.0, 5.0, 10.0, 15.0, 20.0, 30.0, 60.0, 120.0)

    /** Largest "nice" arcmin value whose bar fits within 20% of the image width. */
    fun pickScaleStep(pixelsPerArcmin: Double, imageWidth: Int): Double {
        // For example, a width of 1000 at 30 px per arcminute gives a budget of 6.67, so 5′ is
        // chosen. When even 0.25′ exceeds the budget, 0.25′ is used anyway.
        val budget = imageWidth / 5.0 / pixelsPerArcmin
        return scaleSteps.lastOrNull { it <= budget } ?: scaleSteps.first()
    }

    /**
     * Whole values print without decimals, as in 5′. Fractions keep their digits, as in 0.25′.
     */
    fun formatArcminutes(value: Double): String =
        if (value == Math.rint(value)) "${value.toLong()}'" else "%s'".format(Locale.ROOT, value.toString().trimEnd('0').trimEnd('.'))

    /** Solved-image pixels → downscaled-chart pixels via pool factor then uniform scale. */
    fun scaleToPixels(coordinate: Double, poolFactor: Int, scale: Double): Double =
        coordinate / poolFactor * scale

    /** Aperture-marker radius: 1/80 of the larger image dimension, at least 9 px. */
    fun markerRadius(width: Int, height: Int): Double = max(9.0, max(width, height) / 80.0)

    /** Colour-key footer band height: proportional to the chart width, at least 28 px. */
    fun footerHeight(width: Int): Int = (width / 45).coerceAtLeast(28)

    /** The compass probes' distance from the field centre, in arcseconds. */
    private val PROBE_ARCSEC = 60.0

    /** cos(dec) below this leaves no usable east direction: the centre is at a celestial pole. */
    private const val MIN_COS_DEC = 1e-9

    private val HOST_COLOR = Color(60, 230, 60)
    private val COMPARISON_COLOR = Color(255, 70, 70)
    private val COMPASS_COLOR = Color(255, 180, 40)
    private val FRAME_COLOR = Color(130, 130, 255)
    private val FOOTER_COLOR = Color(20, 20, 20)
    private val SEPARATOR_COLOR = Color(230, 230, 230)

    // ---------- plain words ----------

    fun describeStarSummary(hostName: String, comparisonCount: Int): String = when (comparisonCount) {
        0 -> "T1 $hostName (target) · no comparison star"
        1 -> "T1 $hostName (target) · C1 comparison star, as the AAVSO file's #NOTES lists it"
        else -> "T1 $hostName (target) · C1–C$comparisonCount comparison stars, numbered as the AAVSO file's #NOTES lists them"
    }

    /**
     * A negative limit is shown as 0 KB.
     */
    fun describeUploadLimit(limitBytes: Long): String =
        "it does not fit AAVSO's 2 MB upload limit with the light curve even at 600 pixels across (${formatKilobytes(0L.coerceAtLeast(limitBytes))} left)"

    /**
     * This rounds to the nearest kilobyte: 1,800,000 bytes shows as 1758 KB.
     */
    private fun formatKilobytes(bytes: Long): String = "${(bytes + 512) / 1024} KB"

    fun describeSizeMismatch(previewWidth: Int, previewHeight: Int, fullWidth: Int, fullHeight: Int): String =
        "the solved detection image is ${previewWidth}×$previewHeight, not the ${fullWidth}×$fullHeight the stars were placed on"

    fun describeUnreadableSolvedImage(solvedBy: String, reason: String): String =
        "the solved detection image $solvedBy could not be read: $reason"

    fun describeMissingSolvedImage(solvedBy: String): String =
        "the solved detection image $solvedBy is missing or changed since AperturePhotometry measured it"

    fun describeUnreadableRecord(reason: String): String = "the photometry record cannot be read ($reason)"
}
