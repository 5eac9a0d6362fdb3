package com.taldarix.nightfront.skymap

import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import org.w3c.dom.Element

/**
 * Reads the keyword headers of plate-solved files (FITS, XISF, plain text,
 * ASTAP `.ini`) and lifts their WCS keywords into a [TanWcs]:
 *
 *  * [parseFitsCards]: keyword/value cards; the first occurrence of a
 *    keyword wins (FITS convention);
 *  * [buildSolution]: the lifting. Only `CTYPE1`/`CTYPE2` = `RA---TAN` /
 *    `DEC--TAN` (optionally with `-SIP`) qualify as a gnomonic WCS; every
 *    other projection is refused.
 */
object FrameFormats {

    /**
     * Only HISTORY or COMMENT cards mentioning astrometry.net count, case-insensitively.
     */
    private val ASTROMETRY_PATTERN =
        Regex(
            "^(HISTORY|COMMENT)\\b.*astrometry\\.net",
            RegexOption.IGNORE_CASE,
        )

    /**
     * A mention of ASTAP anywhere in a card counts.
     */
    private val ASTAP_PATTERN = Regex("\\bASTAP", RegexOption.IGNORE_CASE)

    /**
     * Accepts "1.", ".5", a sign and an E or D exponent, such as "1.5D-3", but no inner blanks and
     * no inf or nan.
     */
    private val NUMBER_PATTERN = Regex("[+-]?(\\d+\\.?\\d*|\\.\\d+)([EeDd][+-]?\\d+)?")

    // ---- header text -> solution --------------------------------------------

    /**
     * Lifts a FITS header text. An explicit `ROWORDER` keyword overrides
     * [defaultOrder].
     */
    fun parseFitsString(
        text: String,
        defaultOrder: ScanDirection,
        width: Int?,
        height: Int?,
    ): WcsReadResult {
        val map = parseFitsCards(text)
        return buildSolution(map, rowOrder(map) ?: defaultOrder, width, height, true)
    }

    /** The row direction a solved file declares explicitly, or null. */
    fun rowOrder(map: Map<String, String>): ScanDirection? = when (
        map["ROWORDER"]?.trim()?.uppercase()) {
        "TOP-DOWN" -> ScanDirection.TOP_DOWN
        "BOTTOM-UP" -> ScanDirection.BOTTOM_UP
        else -> null
    }

    /** Reads the primary header of a FITS file and lifts its WCS. */
    fun parseFitsFile(
        path: Path,
        defaultOrder: ScanDirection,
        width: Int?,
        height: Int?,
    ): WcsReadResult {
        // An I/O error and a non-FITS file are both UNREADABLE, but with different messages.
        val text = try {
            readFitsHeaderText(path)
        } catch (e: IOException) {
            return WcsReadResult.ReadFailure(
                WcsFailure.UNREADABLE,
                "Could not read ${path.fileName}: ${e.message}",
            )
        }
        if (text == null) {
            return WcsReadResult.ReadFailure(
                WcsFailure.UNREADABLE,
                "${path.fileName} is not a FITS file, or its header has no END",
            )
        }
        return parseFitsString(text, defaultOrder, width, height)
    }

    /** Reads a FITS header stored as a text file and lifts its WCS. */
    fun parseTextHeaderFile(
        path: Path,
        defaultOrder: ScanDirection,
        width: Int?,
        height: Int?,
    ): WcsReadResult {
        val text = fileText(path)
            ?: return WcsReadResult.ReadFailure(
                WcsFailure.UNREADABLE,
                "Could not read ${path.fileName}",
            )
        return parseFitsString(text, defaultOrder, width, height)
    }

    /**
     * Like [parseTextHeaderFile], but the row order is detected from the
     * header itself; null when it cannot be decided.
     */
    fun detectAndParseTextHeaderFile(
        path: Path,
        width: Int?,
        height: Int?,
    ): WcsReadResult? {
        val text = fileText(path)
            ?: return WcsReadResult.ReadFailure(
                WcsFailure.UNREADABLE,
                "Could not read ${path.fileName}",
            )
        // Null, not a failure, when the order cannot be decided, so the caller chooses it.
        val order = detectRowOrder(text) ?: return null
        return parseFitsString(text, order, width, height)
    }

    /**
     * Lifts an ASTAP `.ini` result (`KEY=value` lines). A `PLTSOLVD` other
     * than `T` is reported as unsolved, with ASTAP's error or warning text.
     */
    fun parseAstapIni(
        text: String,
        defaultOrder: ScanDirection,
        width: Int?,
        height: Int?,
    ): WcsReadResult {
        val map = LinkedHashMap<String, String>()
        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim()
            val equals = line.indexOf('=')
            // Lines without '=' or starting with '=' are skipped; keys are upper-cased and the
            // first occurrence wins, as in FITS.
            if (equals > 0) {
                val key = line.substring(0, equals).trim().uppercase()
                map.putIfAbsent(key, stripQuotes(line.substring(equals + 1).trim()))
            }
        }
        val solved = map["PLTSOLVD"]
        // Only an explicit PLTSOLVD other than T fails; without PLTSOLVD the keywords are lifted
        // as they are.
        if (solved != null && !solved.equals("T", ignoreCase = true)) {
            val message = map["ERROR"]?.takeIf { it.isNotBlank() }
                ?: map["WARNING"]?.takeIf { it.isNotBlank() }
            return WcsReadResult.ReadFailure(
                WcsFailure.NO_WCS,
                "ASTAP did not solve (PLTSOLVD=$solved)" + (message?.let { ": $it" } ?: ""),
            )
        }
        // Not strict: an .ini may carry CRVAL without CTYPE.
        return buildSolution(map, defaultOrder, width, height, false)
    }

    /** Reads an ASTAP `.ini` file and lifts its WCS. */
    fun parseAstapIniFile(
        path: Path,
        defaultOrder: ScanDirection,
        width: Int?,
        height: Int?,
    ): WcsReadResult {
        val text = fileText(path)
            ?: return WcsReadResult.ReadFailure(
                WcsFailure.UNREADABLE,
                "Could not read ${path.fileName}",
            )
        return parseAstapIni(text, defaultOrder, width, height)
    }

    /**
     * Lifts the `FITSKeyword` records of an XISF XML header. The `Image`
     * element's `geometry` gives NAXIS1/NAXIS2.
     */
    fun parseXisfHeader(
        xml: String,
        rowOrder: ScanDirection,
        width: Int?,
        height: Int?,
    ): WcsReadResult {
        // Any parser exception, not only IOException, becomes UNREADABLE.
        val document = try {
            xmlFactory().newDocumentBuilder()
                .parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
        } catch (e: Exception) {
            return WcsReadResult.ReadFailure(
                WcsFailure.UNREADABLE,
                "The XISF header is not readable XML: ${e.message}",
            )
        }
        val images = document.getElementsByTagName("Image")
        val image = if (images.length > 0) images.item(0) as Element else null
        // Keywords of the first image; all keywords of the document if it has none.
        val keywords = image?.getElementsByTagName("FITSKeyword")?.takeIf { it.length > 0 }
            ?: document.getElementsByTagName("FITSKeyword")
        val map = LinkedHashMap<String, String>()
        for (index in 0 until keywords.length) {
            val keyword = keywords.item(index) as Element
            val name = keyword.getAttribute("name").trim().uppercase()
            if (name.isNotEmpty()) {
                map.putIfAbsent(name, stripQuotes(keyword.getAttribute("value").trim()))
            }
        }
        val geometry = image?.getAttribute("geometry")?.split(':')
        if (geometry != null && geometry.size >= 2) {
            // Plain assignment: the geometry overrides any NAXIS1/NAXIS2 keyword. Example:
            // "4096:2731:3" gives 4096×2731.
            geometry[0].trim().toIntOrNull()?.let { map["NAXIS1"] = it.toString() }
            geometry[1].trim().toIntOrNull()?.let { map["NAXIS2"] = it.toString() }
            // NAXIS is forced to 2 so a keyword NAXIS=0 cannot make readDimension ignore the size
            // taken from geometry.
            map["NAXIS"] = "2"
        }
        return buildSolution(map, rowOrder, width, height, true)
    }

    /**
     * Reads an XISF file's XML header (after the 16-byte block of signature
     * and little-endian header length) and lifts its WCS.
     */
    fun parseXisfFile(
        path: Path,
        rowOrder: ScanDirection,
        width: Int?,
        height: Int?,
    ): WcsReadResult {
        val xml = try {
            Files.newInputStream(path).use { stream ->
                val head = stream.readNBytes(16)
                if (head.size < 16) {
                    return WcsReadResult.ReadFailure(
                        reason = WcsFailure.UNREADABLE,
                        detail = "${path.fileName} is not an XISF file",
                    )
                }
                if (String(head, 0, 8, Charsets.US_ASCII) !=
                    "XISF0100"
                ) {
                    return WcsReadResult.ReadFailure(
                        reason = WcsFailure.UNREADABLE,
                        detail = "${path.fileName} is not an XISF file",
                    )
                }
                // Bytes 8 to 11 hold the header length; bytes 12 to 15 are read but not used.
                val headerLength =
                    ByteBuffer.wrap(
                        head,
                        8,
                        4,
                    ).order(ByteOrder.LITTLE_ENDIAN).int
                // The cap is 64 MiB (64 × 1024 × 1024) and bounds the buffer allocated below; a
                // length with the top bit set reads as negative and is refused by the first test.
                if (headerLength <= 0 ||
                    headerLength > 67_108_864
                ) {
                    return WcsReadResult.ReadFailure(
                        reason = WcsFailure.UNREADABLE,
                        detail = "${path.fileName}: implausible XISF header length " +
                            "$headerLength",
                    )
                }
                val bytes = stream.readNBytes(headerLength)
                if (bytes.size < headerLength) {
                    return WcsReadResult.ReadFailure(
                        reason = WcsFailure.UNREADABLE,
                        detail = "${path.fileName}: the XISF header is truncated",
                    )
                }
                String(bytes, Charsets.UTF_8)
            }
        } catch (e: IOException) {
            return WcsReadResult.ReadFailure(
                reason = WcsFailure.UNREADABLE,
                detail = "Could not read ${path.fileName}: ${e.message}",
            )
        }
        return parseXisfHeader(xml, rowOrder, width, height)
    }

    // ---- keyword maps ---------------------------------------------------------

    /** The keywords of a FITS file's primary header, or null if it is unreadable or not FITS. */
    fun readFitsHeader(path: Path): Map<String, String>? = try {
        readFitsHeaderText(path)?.let { parseFitsCards(it) }
    } catch (e: IOException) {
        null
    }

    /** The keywords of a FITS header stored as a text file, or null if it cannot be read. */
    fun readTextHeader(path: Path): Map<String, String>? =
        fileText(path)?.let { parseFitsCards(it) }

    /** The image size a parsed header declares, or null. */
    fun imageSize(map: Map<String, String>): Pair<Int, Int>? {
        val width = readDimension(map, "NAXIS1", "IMAGEW") ?: return null
        val height = readDimension(map, "NAXIS2", "IMAGEH") ?: return null
        return width to height
    }

    /** The keywords of an XISF file's header, or null if it is unreadable or not XISF. */
    fun readXisfHeader(path: Path): Map<String, String>? {
        val xml = try {
            Files.newInputStream(path).use { stream ->
                val head = stream.readNBytes(16)
                if (head.size < 16) return null
                if (String(head, 0, 8, Charsets.US_ASCII) != "XISF0100") return null
                val headerLength =
                    ByteBuffer.wrap(head, 8, 4).order(ByteOrder.LITTLE_ENDIAN).int
                if (headerLength <= 0 || headerLength > 67_108_864) return null
                val bytes = stream.readNBytes(headerLength)
                if (bytes.size < headerLength) return null
                String(bytes, Charsets.UTF_8)
            }
        } catch (e: IOException) {
            return null
        }
        return parseXisfKeywords(xml)
    }

    /**
     * The keyword map of an XISF XML header, plus the `Image` element's
     * `geometry` recorded as NAXIS1/NAXIS2; null if the XML is unreadable.
     */
    fun parseXisfKeywords(xml: String): Map<String, String>? {
        val document = try {
            xmlFactory().newDocumentBuilder()
                .parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
        } catch (e: Exception) {
            return null
        }
        val images = document.getElementsByTagName("Image")
        val image = if (images.length > 0) images.item(0) as Element else null
        val keywords = image?.getElementsByTagName("FITSKeyword")?.takeIf { it.length > 0 }
            ?: document.getElementsByTagName("FITSKeyword")
        val map = LinkedHashMap<String, String>()
        for (index in 0 until keywords.length) {
            val keyword = keywords.item(index) as Element
            val name = keyword.getAttribute("name").trim().uppercase()
            if (name.isNotEmpty()) {
                map.putIfAbsent(name, stripQuotes(keyword.getAttribute("value").trim()))
            }
        }
        val geometry = image?.getAttribute("geometry")?.split(':')
        if (geometry != null && geometry.size >= 2) {
            geometry[0].trim().toIntOrNull()?.let { map["NAXIS1"] = it.toString() }
            geometry[1].trim().toIntOrNull()?.let { map["NAXIS2"] = it.toString() }
        }
        return map
    }

    // ---- keyword map -> solution ---------------------------------------------

    /**
     * Lifts a keyword set to a [WcsReadResult]. A header with neither CTYPE
     * nor CRVAL is [WcsFailure.NO_WCS]. With [strict], or whenever a CTYPE is
     * present, both CTYPEs must name an RA/Dec TAN projection. The image size
     * comes from [width]/[height] or else from the header; both must agree
     * when both are known. [bottomUp] is the row order of the pixel rows the
     * WCS refers to; BOTTOM_UP flips the row axis.
     */
    fun buildSolution(
        map: Map<String, String>,
        bottomUp: ScanDirection,
        width: Int?,
        height: Int?,
        strict: Boolean,
    ): WcsReadResult {
        val ctype1 = map["CTYPE1"]?.trim()?.uppercase()
        val ctype2 = map["CTYPE2"]?.trim()?.uppercase()
        // A header with neither CTYPE nor CRVAL is NO_WCS rather than MISSING_KEYWORD.
        if (ctype1 == null && ctype2 == null &&
            !map.containsKey("CRVAL1") && !map.containsKey("CRVAL2")
        ) {
            return WcsReadResult.ReadFailure(
                WcsFailure.NO_WCS,
                "The header holds no WCS (no CTYPE or CRVAL)",
            )
        }
        var isSip = false
        // Without strict and without any CTYPE, for example an ASTAP .ini, the projection is
        // assumed to be TAN.
        if (strict || ctype1 != null || ctype2 != null) {
            if (ctype1 == null || ctype2 == null) {
                return WcsReadResult.ReadFailure(
                    WcsFailure.MISSING_KEYWORD,
                    "CTYPE1/CTYPE2 missing",
                )
            }
            // Exact matches only: CTYPE1 must be RA and CTYPE2 Dec, so swapped axes are refused as
            // NOT_TAN.
            val ra1 = ctype1 == "RA---TAN" || ctype1 == "RA---TAN-SIP"
            val dec2 = ctype2 == "DEC--TAN" || ctype2 == "DEC--TAN-SIP"
            if (!ra1 || !dec2) {
                return WcsReadResult.ReadFailure(
                    WcsFailure.NOT_TAN,
                    "Only an RA/Dec TAN projection is read (CTYPE1='$ctype1', CTYPE2='$ctype2')",
                )
            }
            isSip = ctype1.endsWith("-SIP") || ctype2.endsWith("-SIP")
        }
        // Declared SIP polynomials mark the result as SIP even without a -SIP CTYPE.
        if (map.keys.any { it == "A_ORDER" || it == "B_ORDER" }) {
            isSip = true
        }
        // The required keywords are checked in this order, and the first failure is the one
        // reported.
        val (crval1, e1) = readRequiredValue(map, "CRVAL1"); if (e1 != null) return e1
        val (crval2, e2) = readRequiredValue(map, "CRVAL2"); if (e2 != null) return e2
        val (crpix1, e3) = readRequiredValue(map, "CRPIX1"); if (e3 != null) return e3
        val (crpix2, e4) = readRequiredValue(map, "CRPIX2"); if (e4 != null) return e4

        // The CD matrix: given directly, else CDELT with a PC matrix, else CDELT with CROTA2.
        val cd: DoubleArray
        val cdKeys = listOf("CD1_1", "CD1_2", "CD2_1", "CD2_2")
        // Once any CD key is present, the missing ones count as 0, so a header with only CD1_1 and
        // CD2_2 gives a diagonal matrix and CDELT/PC/CROTA2 are not consulted.
        if (cdKeys.any { it in map }) {
            cd = DoubleArray(4)
            for ((index, key) in cdKeys.withIndex()) {
                val (value, error) = readValueOrDefault(map, key, 0.0)
                if (error != null) return error
                // The value is non-null whenever no error came back.
                cd[index] = value!!
            }
        } else {
            val (cdelt1, c1) = readRequiredValue(map, "CDELT1"); if (c1 != null) return c1
            val (cdelt2, c2) = readRequiredValue(map, "CDELT2"); if (c2 != null) return c2
            val pcKeys = listOf("PC1_1", "PC1_2", "PC2_1", "PC2_2")
            // Missing PC entries default to the identity. Row i of the CD is CDELTi times row i of
            // the PC.
            cd = if (pcKeys.any { it in map }) {
                val pc = DoubleArray(4)
                val defaults = doubleArrayOf(1.0, 0.0, 0.0, 1.0)
                for ((index, key) in pcKeys.withIndex()) {
                    val (value, error) = readValueOrDefault(map, key, defaults[index])
                    if (error != null) return error
                    pc[index] = value!!
                }
                doubleArrayOf(
                    cdelt1!! * pc[0], cdelt1 * pc[1],
                    cdelt2!! * pc[2], cdelt2 * pc[3])
            } else {
                // Example: CDELT1=-0.001, CDELT2=0.001, CROTA2=90 gives a CD of about [0, -0.001,
                // -0.001, 0]; with CROTA2 absent the CD is simply diag(CDELT1, CDELT2).
                val (crota, error) = readValueOrDefault(map, "CROTA2", 0.0)
                if (error != null) return error
                val angle = Math.toRadians(crota!!)
                doubleArrayOf(
                    cdelt1!! * cos(angle), -cdelt2!! * sin(angle),
                    cdelt1 * sin(angle), cdelt2 * cos(angle))
            }
        }

        val headerWidth = readDimension(map, "NAXIS1", "IMAGEW")
        val headerHeight = readDimension(map, "NAXIS2", "IMAGEH")
        // A mismatch needs both sizes known on the same axis; && binds tighter than ||, so each
        // axis is tested separately.
        if (width != null && headerWidth != null && width != headerWidth ||
            height != null && headerHeight != null && height != headerHeight) {
            return WcsReadResult.ReadFailure(
                WcsFailure.SIZE_MISMATCH,
                "The header's image is ${headerWidth ?: "?"}\u00d7${headerHeight ?: "?"} pixels, but the " +
                    "image is ${width ?: "?"}\u00d7${height ?: "?"}: the WCS belongs to another grid")
        }
        val frameWidth = width ?: headerWidth
        val frameHeight = height ?: headerHeight
        if (frameWidth == null || frameHeight == null || frameWidth <= 0 || frameHeight <= 0) {
            return WcsReadResult.ReadFailure(
                WcsFailure.MISSING_DIMENSIONS,
                "The image size is unknown (no NAXIS1/2 or IMAGEW/H, and none given)")
        }
        // The values are validated before any row flip.
        TanWcs.rejectionReason(
            crval1!!, crval2!!, crpix1!!, crpix2!!,
            cd[0], cd[1], cd[2], cd[3], frameWidth, frameHeight)?.let {
            // Both reasons carry the message from validationFailure; only the failure kind depends
            // on the CD being singular.
            val reason = if (TanWcs.isCdSingular(cd[0], cd[1], cd[2], cd[3]))
                WcsFailure.SINGULAR_CD else WcsFailure.BAD_VALUE
            return WcsReadResult.ReadFailure(reason, it)
        }
        val wcs = TanWcs(
            crval1, crval2, crpix1, crpix2, cd[0], cd[1], cd[2], cd[3],
            frameWidth, frameHeight)
        return WcsReadResult.ReadSuccess(
            if (bottomUp == ScanDirection.BOTTOM_UP) wcs.flipRowAxis() else wcs,
            sipPresent = isSip)
    }

    /**
     * An image dimension from [primary] (ignored when `NAXIS` is not
     * positive), else from [alias]. Null unless the value is a positive
     * integer that fits an Int.
     */
    private fun readDimension(
        map: Map<String, String>, primary: String, alias: String
    ): Int? {
        // With NAXIS=0 the header declares no image data, so NAXIS1/NAXIS2 are ignored and
        // IMAGEW/IMAGEH are used instead.
        val axisCount = map["NAXIS"]?.let(::parseNumber)
        val declared = map[primary]?.let(::parseNumber)?.takeIf {
            axisCount == null || axisCount > 0.0
        }
        val value = declared ?: map[alias]?.let(::parseNumber) ?: return null
        // "2048.0" gives 2048; "2048.5", "0", "-1" and values beyond Int.MAX_VALUE give null.
        return if (value.isFinite() && value == round(value) && value > 0.0 &&
            value <= Int.MAX_VALUE.toDouble()) value.toInt() else null
    }

    // ---- FITS cards -----------------------------------------------------------

    /** Parses FITS header cards into keyword/value pairs; the first occurrence of a keyword wins. */
    fun parseFitsCards(text: String): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        for (line in fitsLines(text)) {
            val equals = line.indexOf('=')
            // The value indicator follows the keyword within the first columns; commentary
            // cards (HISTORY, COMMENT and so on) carry none and are skipped.
            if (equals !in 1..9) continue
            val keyword = line.substring(0, equals).trim().uppercase()
            if (keyword.isEmpty() || keyword in result) continue    // first wins
            result[keyword] = parseFitsValue(line.substring(equals + 1))
        }
        return result
    }

    /**
     * The keyword lines of a FITS header text: 80-character cards, or
     * newline-separated lines when the text has line breaks. Reading stops at
     * the END card.
     */
    private fun fitsLines(text: String): Sequence<String> {
        // Without line breaks the text is cut into 80-char cards; a 2880-char block gives 36
        // cards.
        val lines = if ('\n' in text || '\r' in text) {
            text.lineSequence().map { it.trimEnd('\r') }
        } else text.chunked(80).asSequence()
        return lines.takeWhile { !it.isEndCard() }
    }

    /** An END card: the keyword END with nothing after column 8. */
    private fun String.isEndCard(): Boolean {
        // "ENDX" or "END     = 1" is not an END card.
        val keyword = take(8).trim().uppercase()
        return keyword == "END" && drop(8).isBlank()
    }

    /**
     * The row order of a header text. An explicit `ROWORDER` wins; otherwise
     * an astrometry.net HISTORY/COMMENT card means top-down and an ASTAP
     * mention bottom-up. Both or neither: null.
     */
    fun detectRowOrder(text: String): ScanDirection? {
        // An explicit ROWORDER decides before any text is searched.
        rowOrder(parseFitsCards(text))?.let { return it }
        var sawAstrometry = false
        var sawAstap = false
        // Only the cards before END are searched.
        for (line in fitsLines(text)) {
            if (ASTROMETRY_PATTERN.containsMatchIn(line)) sawAstrometry = true
            if (ASTAP_PATTERN.containsMatchIn(line)) sawAstap = true
        }
        return when {
            sawAstap && !sawAstrometry -> ScanDirection.BOTTOM_UP
            sawAstrometry && !sawAstap -> ScanDirection.TOP_DOWN
            else -> null
        }
    }

    /**
     * The value part of a FITS card: a quoted string (with `''` as an escaped
     * quote) or the text before a `/` comment.
     */
    private fun parseFitsValue(raw: String): String {
        val value = raw.trimStart()
        if (value.startsWith("'")) {
            val builder = StringBuilder()
            var index = 1
            while (index < value.length) {
                val char = value[index]
                if (char != '\'') {
                    builder.append(char)
                    index++
                    continue
                }
                // A quote not followed by a second quote closes the string, so any comment after
                // it is ignored; an unterminated string runs to the end of the card. Example:
                // "'it''s  ' / c" gives "it's".
                if (index + 1 >= value.length || value[index + 1] != '\'') {
                    break
                }
                builder.append('\'')
                index += 2
            }
            // Only trailing blanks are dropped; leading blanks inside the quotes are kept.
            return builder.toString().trimEnd()
        }
        // An unquoted value ends at the first '/', so "10.5 / deg" gives "10.5".
        return value.substringBefore('/').trim()
    }

    /** Removes enclosing single quotes and unescapes `''`. */
    private fun stripQuotes(raw: String): String {
        val value = raw.trim()
        // Quotes are removed only when both ends have one; the result is trimmed on both sides.
        return if (value.length >= 2 && value.startsWith("'") && value.endsWith("'")) {
            value.substring(1, value.length - 1).replace("''", "'").trim()
        } else {
            value
        }
    }

    /** A FITS number (also with a `D` exponent), or null. */
    fun parseNumber(text: String): Double? {
        val trimmed = text.trim()
        return if (NUMBER_PATTERN.matches(trimmed)) {
            // The pattern admits D only as the exponent marker, so this replacement cannot alter
            // digits: "1.5D-3" becomes 1.5E-3.
            trimmed.replace('D', 'E').replace('d', 'e').toDoubleOrNull()
        } else null
    }

    // ---- IO ---------------------------------------------------------------------

    /**
     * Reads 2880-byte header blocks up to the END card, at most 200 blocks.
     * Null if the file is not FITS or its header has no END.
     */
    private fun readFitsHeaderText(path: Path): String? {
        Files.newInputStream(path).use { stream ->
            val builder = StringBuilder()
            // At most 200 blocks, i.e. 576,000 bytes, are read before giving up.
            repeat(200) { block ->
                val bytes = stream.readNBytes(2880)
                // A short block means the file ended before END; a file under 2880 bytes is
                // refused here.
                if (bytes.size < 2880) return null
                // ISO-8859-1 maps each byte to one char, so each 80-char chunk is exactly one
                // 80-byte card.
                val text = String(bytes, Charsets.ISO_8859_1)
                // Only the first block must start with the SIMPLE card.
                if (block == 0 && !text.startsWith("SIMPLE  =")) return null
                for (card in text.chunked(80)) {
                    builder.append(card)
                    // This END test looks only at the first 8 columns; the returned text includes
                    // the END card, where fitsLines stops again.
                    if (card.take(8).trim() == "END") return builder.toString()
                }
            }
            return null
        }
    }

    /** A whole file as ISO-8859-1 text, or null when it is larger than 4 MiB or unreadable. */
    private fun fileText(path: Path): String? = try {
        // Files above 4 MiB (4,194,304 bytes) are refused before reading; ISO-8859-1 accepts every
        // byte, so decoding cannot fail.
        if (Files.size(path) > 4_194_304L) {
            null
        } else {
            String(Files.readAllBytes(path), Charsets.ISO_8859_1)
        }
    } catch (e: IOException) {
        null
    }

    /** An XML parser factory with DTDs and external entities disabled. */
    private fun xmlFactory(): DocumentBuilderFactory =
        DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = false
            isXIncludeAware = false
            isExpandEntityReferences = false
            setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true)
            // A document with any DOCTYPE fails to parse and is reported as unreadable.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "")
            setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "")
        }

    // ---- keyword values -----------------------------------------------------------

    private fun lookupValue(map: Map<String, String>, key: String): KeywordValue {
        val raw = map[key] ?: return KeywordValue.Missing
        val number = parseNumber(raw)
        // Overflowing text such as "1E999" parses to Infinity and is reported as Bad, not as a
        // value.
        return if (number != null && number.isFinite()) {
            KeywordValue.Value(number)
        } else {
            KeywordValue.Bad(raw)
        }
    }

    /** A finite number for [key], or the failure: missing or not a finite number. */
    private fun readRequiredValue(
        map: Map<String, String>,
        key: String,
    ): Pair<Double?, WcsReadResult.ReadFailure?> = when (val value = lookupValue(map, key)) {
        is KeywordValue.Value -> value.v to null
        KeywordValue.Missing -> null to WcsReadResult.ReadFailure(
            WcsFailure.MISSING_KEYWORD,
            "$key missing",
        )
        is KeywordValue.Bad -> null to WcsReadResult.ReadFailure(
            WcsFailure.BAD_VALUE,
            "$key is not a finite number ('${value.raw}')",
        )
    }

    /** A finite number for [key], [default] when it is missing, or the failure for a bad value. */
    private fun readValueOrDefault(
        map: Map<String, String>,
        key: String,
        default: Double,
    ): Pair<Double?, WcsReadResult.ReadFailure?> = when (val value = lookupValue(map, key)) {
        is KeywordValue.Value -> value.v to null
        KeywordValue.Missing -> default to null
        is KeywordValue.Bad -> null to WcsReadResult.ReadFailure(
            WcsFailure.BAD_VALUE,
            "$key is not a finite number ('${value.raw}')",
        )
    }

    /**
     * Missing and Bad are kept apart so that a missing keyword is MISSING_KEYWORD or takes a
     * default, while bad text is always BAD_VALUE.
     */
    private sealed interface KeywordValue {
        data class Value(val v: Double) : KeywordValue
        data object Missing : KeywordValue
        data class Bad(val raw: String) : KeywordValue
    }
}
