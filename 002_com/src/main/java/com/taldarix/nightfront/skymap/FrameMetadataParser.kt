package com.taldarix.nightfront.skymap

import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Logic behind posting frames to the sky map: reading capture details from a file
 * header or a matching sibling file, parsing the form's typed fields, resolving the
 * image scale from whichever source is available, and turning a row into one
 * [PlacementPost].
 */
object FrameMetadataParser {

    /**
     * Image scale in arcsec/px from focal length (mm) and pixel size (µm), or null when
     * any input or the result is not a finite positive number.
     */
    fun scaleFromOptics(focalLengthMm: Double?, pixelSizeUm: Double?, binning: Int, drizzle: Double): Double? {
        // Example: 530 mm with 3.76 µm gives 206.265 × 3.76 / 530 ≈ 1.463″/px. Bin 2 doubles it,
        // and drizzle 2 halves it.
        val focal = focalLengthMm?.takeIf { it.isFinite() && it > 0.0 } ?: return null
        val pixel = pixelSizeUm?.takeIf { it.isFinite() && it > 0.0 } ?: return null
        if (binning < 1 || !drizzle.isFinite() || drizzle <= 0.0) return null
        // 206.265 = arcsec per radian with the µm/mm factor folded in
        return (206.265 * pixel * binning / focal / drizzle).takeIf { it.isFinite() && it > 0.0 }
    }

    /**
     * Reads the headers of the files next to [path] (or of [siblings] when given) and
     * returns the first one of the same pixel size that carries its own WCS, else the
     * first one of that size at all.
     */
    fun findMatchingSibling(path: Path, width: Int, height: Int, siblings: List<Path>? = null): SiblingHints? {
        var fallback: SiblingHints? = null
        for (candidate in siblings ?: PlateSolver.siblingsOf(path)) {
            if (!Files.isRegularFile(candidate)) continue
            val ext = candidate.fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT)
            val header = when (ext) {
                "fit", "fts", "fits" -> FrameFormats.readFitsHeader(candidate)
                "wcs" -> FrameFormats.readTextHeader(candidate)
                "xisf" -> FrameFormats.readXisfHeader(candidate)
                else -> null
            } ?: continue
            // A .wcs header is dropped only when it states a size that differs. Other files must
            // state both NAXIS1 and NAXIS2 and match exactly.
            if (ext == "wcs") {
                val size = FrameFormats.imageSize(header)
                if (size != null && size != (width to height)) continue
            } else {
                val headerWidth = header["NAXIS1"]?.let { FrameFormats.parseNumber(it) }?.toInt()
                val headerHeight = header["NAXIS2"]?.let { FrameFormats.parseNumber(it) }?.toInt()
                if (headerWidth == null || headerWidth != width) continue
                if (headerHeight == null || headerHeight != height) continue
            }
            val wcsRead = when (ext) {
                "xisf" -> FrameFormats.parseXisfFile(candidate, ScanDirection.BOTTOM_UP, width, height)
                "wcs" -> FrameFormats.detectAndParseTextHeaderFile(candidate, width, height)
                else -> FrameFormats.parseFitsFile(candidate, ScanDirection.BOTTOM_UP, width, height)
            }
            // The candidate counts as having its own WCS only when the solution was read and its
            // size matches the frame.
            var hints = headerHints(
                candidate,
                header,
                wcsRead is WcsReadResult.ReadSuccess && wcsRead.wcs.width == width && wcsRead.wcs.height == height,
            )
            // The top-down retry happens only when the bottom-up read returned null. What it finds
            // fills position and scale but leaves hasOwnWcs false, so such a file stays a
            // fallback.
            if (ext == "wcs" && wcsRead == null) {
                // A .wcs file that doesn't read bottom-up may still give position and scale top-down
                val topDown = FrameFormats.parseTextHeaderFile(candidate, ScanDirection.TOP_DOWN, width, height)
                if (topDown is WcsReadResult.ReadSuccess && topDown.wcs.width == width && topDown.wcs.height == height) {
                    hints = withWcs(hints, topDown.wcs)
                }
            }
            // The first candidate with its own WCS wins at once. Otherwise the first size match
            // seen is kept.
            if (hints.hasOwnWcs) return hints
            if (fallback == null) fallback = hints
        }
        return fallback
    }

    /** Fills a missing position from the solution's frame center and takes its scale. */
    private fun withWcs(hints: SiblingHints, wcs: TanWcs): SiblingHints {
        // A position already held as a pair is kept. Otherwise the frame center is used, (w+1)/2
        // when pixels count from 1, e.g. 3000.5 for width 6000.
        val center = if (hints.ra != null && hints.dec != null) null
        else wcs.pixelToSky((wcs.width + 1) / 2.0, (wcs.height + 1) / 2.0)
        // The solved scale is always replaced and becomes null when the solution's scale is not
        // finite and positive.
        return hints.copy(
            ra = if (center != null) center.raDeg else hints.ra,
            dec = if (center != null) center.decDeg else hints.dec,
            solvedScaleArcsecPerPx = wcs.scaleArcsecPerPx.takeIf { it.isFinite() && it > 0.0 },
        )
    }

    /**
     * The capture details a file header carries: position (RA/DEC, else OBJCTRA/OBJCTDEC),
     * observation date, focal length, pixel size and binning.
     */
    fun headerHints(path: Path, header: Map<String, String>, hasOwnWcs: Boolean): SiblingHints {
        var ra = headerDouble(header, "RA")?.takeIf { it in 0.0..360.0 }
        var dec = headerDouble(header, "DEC")?.takeIf { it in -90.0..90.0 }
        // RA and DEC are only used as a pair. When either is missing or out of range, both come
        // from OBJCTRA/OBJCTDEC or both are cleared, so the two sources are never mixed.
        if (ra == null || dec == null) {
            val objectRaHours = header["OBJCTRA"]?.let { parseSexagesimal(it) }
            val objectDec = header["OBJCTDEC"]?.let { parseSexagesimal(it) }
            if (objectRaHours != null && objectDec != null &&
                objectRaHours in 0.0..24.0 && objectDec in -90.0..90.0
            ) {
                // OBJCTRA is in hours, and 15° per hour turns it into degrees.
                ra = objectRaHours * 15.0
                dec = objectDec
            } else {
                ra = null
                dec = null
            }
        }
        // Only the leading yyyy-MM-dd of a DATE-OBS timestamp is kept, and only when it parses as
        // a date.
        val dateObs = header["DATE-OBS"]?.take(10)?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess }
        val focal = headerDouble(header, "FOCALLEN")?.takeIf { it > 0.0 }
        val pixel = headerDouble(header, "XPIXSZ")?.takeIf { it > 0.0 }
        // A fractional XBINNING is truncated, so 1.9 counts as 1.
        val binning = headerDouble(header, "XBINNING")?.toInt()?.takeIf { it >= 1 }
        return SiblingHints(path, hasOwnWcs, ra, dec, focal, pixel, binning, dateObs)
    }

    /** Turns unit marks and colons into spaces and the Unicode minus into '-'. */
    private fun normalizeSexagesimal(text: String): String =
        Regex("[hHmMsSdD\u00b0\u2032\u2033:]").replace(text.trim().replace('\u2212', '-'), " ")

    /** Parses RA typed in hours ("5 35 17", "5h35m17s", "5.588") into degrees. */
    fun parseRa(text: String): Double? {
        // A leading '-' is refused even when the value parses as -0.0, which passes the >= 0 test.
        // The upper bound is exclusive, so "24" is refused.
        val hours = parseSexagesimal(normalizeSexagesimal(text))
            ?.takeIf { !text.trimStart().startsWith("-") && it >= 0.0 && it < 24.0 }
            ?: return null
        return hours * 15.0
    }

    /** Parses a declination typed in degrees ("-5 23 28", "-5° 23′ 28″", "-5.39"). */
    fun parseDec(text: String): Double? =
        parseSexagesimal(normalizeSexagesimal(text))?.takeIf { it in -90.0..90.0 }

    /**
     * The typed position as (RA, Dec) degrees, or null when both fields are blank or
     * either is unusable; each problem found is added to [problems].
     */
    fun parsePosition(raText: String, decText: String, problems: MutableList<String>): Pair<Double, Double>? {
        val ra = raText.trim()
        val dec = decText.trim()
        // Both fields blank is not a problem. Exactly one blank is.
        if (ra.isEmpty() && dec.isEmpty()) return null
        if (ra.isNotEmpty() && dec.isNotEmpty()) {
            val raDeg = parseRa(ra)
            val decDeg = parseDec(dec)
            if (raDeg == null) {
                problems += "RA must be hours from 0 to 24, like 5 35 17 or 5.588."
            }
            if (decDeg == null) {
                problems += "Dec must be degrees from -90 to 90, like -5 23 28 or -5.39."
            }
            return if (raDeg != null && decDeg != null) raDeg to decDeg else null
        }
        problems += "Give both RA and Dec, or neither."
        return null
    }

    /** Formats an RA in degrees as "H MM SS.SS" hours, wrapping at 24h. */
    fun formatRa(raDeg: Double): String {
        // Rounding to hundredths of a second of time before splitting keeps seconds below 60.00,
        // and the mod by 8640000 (24 h in centiseconds) turns a value that rounds up to 24h into
        // 0. Example: 83.82° is 5.588 h, 2011680 centiseconds, printed "5 35 16.80".
        val centis = Math.round(raDeg.mod(360.0) / 15.0 * 3600.0 * 100.0).mod(8640000L)
        return String.format(Locale.ROOT, "%d %02d %05.2f", centis / 360000, centis / 6000 % 60, centis % 6000 / 100.0)
    }

    /** Formats a declination in degrees as "D MM SS.SS" with a leading '-' when south. */
    fun formatDec(decDeg: Double): String {
        // The whole value is rounded once to centi-arcseconds before being split, so a fraction
        // never prints as 60.00 seconds.
        val centis = Math.round(Math.abs(decDeg) * 3600.0 * 100.0)
        // The sign is dropped when the value rounds to zero, so a tiny negative declination prints
        // without a leading '-'.
        val sign = if (decDeg < 0.0 && centis > 0L) "-" else ""
        return String.format(
            Locale.ROOT,
            "%s%d %02d %05.2f",
            sign,
            centis / 360000,
            centis / 6000 % 60,
            centis % 6000 / 100.0,
        )
    }

    /** Parses one to three space- or colon-separated parts as a value in units, minutes and seconds. */
    fun parseSexagesimal(text: String): Double? {
        // Apostrophes and double quotes are minute and second marks, so they become separators.
        val cleaned = text.trim().replace('\'', ' ').replace('"', ' ')
        if (cleaned.isEmpty()) return null
        val negative = cleaned.startsWith("-")
        // The sign is stripped before splitting so it applies to the whole total. "-5 23 28" gives
        // -(5 + 23/60 + 28/3600) = -5.3911, not -5 + 23/60 + 28/3600.
        val parts = Regex("[\\s:]+").split(cleaned.trimStart('+', '-')).filter { it.isNotEmpty() }
        if (parts.isEmpty() || parts.size > 3) return null
        // The return leaves parseSexagesimal with null as soon as any part is not a number.
        val values = parts.map { FrameFormats.parseNumber(it) ?: return null }
        var total = 0.0
        var divisor = 1.0
        for (value in values) {
            total += value / divisor
            divisor *= 60.0
        }
        return if (negative) -total else total
    }

    /**
     * The scale for a row: a typed scale, typed optics, the chosen imaging system's
     * optics, or the file header, in that order. Problems with typed fields go to
     * [problems].
     */
    fun resolveScale(row: PostRowInput, header: SiblingHints?, problems: MutableList<String>): ScaleResolution {
        val scale = parseNumber(row.scaleText, "Image scale (\u2033/px)", problems)
        val focal = parseNumber(row.focalLengthText, "Focal length (mm)", problems)
        val pixel = parseNumber(row.pixelSizeText, "Pixel size (\u00b5m)", problems)
        val binningValue = parseNumber(row.binningText, "Binning", problems)
        val drizzleValue = parseNumber(row.drizzleText, "Drizzle", problems)
        if (binningValue != null && (binningValue < 1.0 || binningValue != Math.rint(binningValue))) {
            problems += "Binning must be a whole number, 1 or more."
        }
        if (drizzleValue != null && drizzleValue <= 0.0) {
            problems += "Drizzle must be more than 0."
        }
        // Invalid binning or drizzle is reported above but falls back to 1 here, so a scale can
        // still be resolved with a problem attached.
        val binning = binningValue?.takeIf { it >= 1.0 && it == Math.rint(it) }?.toInt() ?: 1
        val drizzle = drizzleValue?.takeIf { it > 0.0 } ?: 1.0
        // A non-positive typed scale is reported and falls through to the lower sources.
        if (scale != null) {
            if (scale > 0.0) {
                return ScaleResolution(scale, ScaleSource.TYPED_SCALE, "typed: " + formatNumber(scale) + "\u2033/px")
            }
            problems += "Image scale must be more than 0."
        }
        // Focal length or pixel size alone is ignored without a problem line.
        if (focal != null && pixel != null) {
            val fromOptics = scaleFromOptics(focal, pixel, binning, drizzle)
            if (fromOptics != null) {
                return ScaleResolution(
                    fromOptics,
                    ScaleSource.TYPED_OPTICS,
                    "from " + formatNumber(focal) + " mm, " + formatNumber(pixel) + " \u00b5m" +
                        binDrizzleSuffix(binning, drizzle),
                )
            }
            problems += "Focal length and pixel size must both be more than 0."
        }
        val system = row.system
        if (system != null) {
            val optics = system.optics
            // The system's resampling and drizzle apply only where the form left those fields blank
            val resampled = binningValue == null && system.resample > 1
            val effectiveBinning = if (resampled) system.resample else binning
            val drizzled = drizzleValue == null && system.drizzle.isFinite() && system.drizzle > 1.0
            val effectiveDrizzle = if (drizzled) system.drizzle else drizzle
            val systemScale = if (optics != null) {
                scaleFromOptics(optics.effectiveFocalLengthMm, optics.pixelSizeUm, effectiveBinning, effectiveDrizzle)
            } else {
                null
            }
            if (optics != null && systemScale != null) {
                val suffix = (
                    if (!resampled) {
                        if (binning != 1) ", bin $binning" else ""
                    } else if (system.mayHaveColorLights) {
                        ", \u00d7$effectiveBinning resample (unless its lights are color)"
                    } else {
                        ", \u00d7$effectiveBinning resample"
                    }
                    ) + (if (drizzled) ", \u00f7" + formatNumber(effectiveDrizzle) + " drizzle" else drizzleSuffix(drizzle))
                return ScaleResolution(
                    systemScale,
                    ScaleSource.SYSTEM,
                    "from " + system.name + ": " + formatNumber(optics.effectiveFocalLengthMm) + " mm, " +
                        formatNumber(optics.pixelSizeUm) + " \u00b5m" + suffix,
                )
            }
            // With a system chosen whose optics give no scale, the header scale still applies.
            // Otherwise the message names the system.
            if (header != null) {
                val headerScale = header.solvedScaleArcsecPerPx
                if (headerScale != null) {
                    return ScaleResolution(headerScale, ScaleSource.FILE_HEADER, describeScaleSource(header))
                }
            }
            return ScaleResolution(
                null,
                ScaleSource.NONE,
                system.name + " has no optics set (Imaging System page), so it gives no scale",
            )
        }
        if (header != null) {
            val headerScale = header.solvedScaleArcsecPerPx
            if (headerScale != null) {
                return ScaleResolution(headerScale, ScaleSource.FILE_HEADER, describeScaleSource(header))
            }
        }
        return ScaleResolution(null, ScaleSource.NONE, "no scale yet")
    }

    /** Says where a file header's scale came from: its optics keywords or its plate solution. */
    private fun describeScaleSource(header: SiblingHints): String =
        if (scaleFromOptics(header.focalLengthMm, header.pixelSizeUm, 1, 1.0) == null &&
            header.solvedScaleArcsecPerPx != null
        ) {
            "${header.path.fileName}: its plate solution's scale"
        } else {
            "${header.path.fileName}: FOCALLEN " + formatNumber(header.focalLengthMm ?: 0.0) +
                " mm, XPIXSZ " + formatNumber(header.pixelSizeUm ?: 0.0) + " \u00b5m"
        }

    private fun binDrizzleSuffix(binning: Int, drizzle: Double): String =
        (if (binning != 1) ", bin $binning" else "") + drizzleSuffix(drizzle)

    private fun drizzleSuffix(drizzle: Double): String =
        if (drizzle != 1.0) ", drizzle " + formatNumber(drizzle) else ""

    /** One problem line per given capture date that is not an ISO date. */
    fun checkCaptureDates(capturedFrom: String?, capturedTo: String?): List<String> =
        listOf("Captured from" to capturedFrom, "Captured to" to capturedTo).mapNotNull { (label, text) ->
            if (text == null) {
                null
            } else {
                // Only a full ISO date passes. A timestamp with a time part is reported.
                try {
                    LocalDate.parse(text)
                    null
                } catch (e: DateTimeParseException) {
                    "$label must be a date like 2026-08-30."
                }
            }
        }

    /**
     * A form row with the file header's values filled in where the row left them blank,
     * the resolved scale, how the frame will be placed and every problem found.
     */
    fun planRow(row: PostRowInput, header: SiblingHints?, defaultTitle: String): PostRowPlan {
        val problems = ArrayList<String>()
        val scale = resolveScale(row, header, problems)
        val objectName = row.objectText.trim().takeIf { it.isNotEmpty() }
        val typedPosition = parsePosition(row.raText, row.decText, problems)
        // A typed object name stands in for a position, so header and known positions are then left out
        val position = typedPosition
            ?: if (objectName != null) {
                null
            } else {
                row.positionDeg ?: run {
                    val headerRa = header?.ra
                    val headerDec = header?.dec
                    if (headerRa != null && headerDec != null) headerRa to headerDec else null
                }
            }
        // The header date fills only the start date. The end date must be typed.
        val capturedFrom = row.capturedFromText.trim().takeIf { it.isNotEmpty() } ?: header?.dateObs
        val capturedTo = row.capturedToText.trim().takeIf { it.isNotEmpty() }
        problems.addAll(checkCaptureDates(capturedFrom, capturedTo))
        val hasPosition = objectName != null || position != null
        val hasScale = scale.arcsecPerPx != null
        // A frame with its own WCS is placed by it whatever the form says.
        val willPlaceBy = when {
            header?.hasOwnWcs == true -> WcsStatus.OWN_WCS
            hasPosition && hasScale -> WcsStatus.ASTAP
            hasPosition -> WcsStatus.NEEDS_SCALE
            hasScale -> WcsStatus.NEEDS_POSITION
            else -> WcsStatus.NEEDS_BOTH
        }
        val rig = row.rigText.trim().takeIf { it.isNotEmpty() }
        val title = row.title.trim().ifEmpty { defaultTitle }
        // The system's id is sent only when the rig text equals its name exactly.
        val imagingSystemId = row.system?.takeIf { rig != null && rig == it.name }?.id
        val captured = if (capturedFrom == null && capturedTo == null) null else CaptureDates(capturedFrom, capturedTo)
        return PostRowPlan(
            title,
            objectName,
            rig,
            imagingSystemId,
            row.targetId,
            row.integration,
            scale,
            position,
            typedPosition != null,
            captured,
            willPlaceBy,
            problems,
        )
    }

    /** The post for one frame; a frame with its own WCS gets no solve hints and no online fallback. */
    fun toPost(path: Path, plan: PostRowPlan, header: SiblingHints?, solveOnlineIfAstapFails: Boolean): PlacementPost {
        val ownWcs = plan.willPlaceBy == WcsStatus.OWN_WCS
        val request = PostRequest(
            path,
            plan.title,
            plan.rig,
            plan.imagingSystemId,
            plan.targetId,
            captured = plan.captured,
            integration = plan.integration,
        )
        val typedObjects = listOfNotNull(plan.objectName)
        val hints = if (ownWcs) {
            PlacementHints()
        } else {
            PlacementHints(plan.headerPosition?.first, plan.headerPosition?.second, plan.scale.arcsecPerPx)
        }
        // The matched sibling's path is passed along so placement can use that file.
        val siblings = if (header != null) listOf(header.path) else null
        return PlacementPost(
            request = request,
            typedObjects = typedObjects,
            hints = hints,
            siblings = siblings,
            solveOnlineIfAstapFails = solveOnlineIfAstapFails && !ownWcs,
        )
    }

    /**
     * One numeric field as a finite double, or null when blank or unparsable (',' counts
     * as a decimal separator). Non-blank text that is not a number adds a problem line.
     */
    private fun parseNumber(text: String, label: String, problems: MutableList<String>): Double? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        // "1,5" reads as 1.5. "NaN" and "Infinity" parse but are refused and reported.
        val parsed = trimmed.replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }
        if (parsed == null) {
            problems += "$label is not a number: \"$trimmed\"."
        }
        return parsed
    }

    /** Whole numbers without decimals, others with up to three and no trailing zeros. */
    fun formatNumber(value: Double): String =
        if (Math.abs(value - Math.rint(value)) < 1e-09) {
            Math.rint(value).toLong().toString()
        } else {
            String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.')
        }

    /**
     * Non-finite header values count as absent.
     */
    private fun headerDouble(header: Map<String, String>, key: String): Double? =
        header[key]?.let { FrameFormats.parseNumber(it) }?.takeIf { it.isFinite() }
}
