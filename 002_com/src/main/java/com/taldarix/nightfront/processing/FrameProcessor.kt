/*
 * Builds a FrameHeader record from a parsed RawHeader, using its keyword map, image-type
 * attribute, CFA pattern and properties. createRecord is the only entry point. Each field is
 * looked up through a HeaderAliases key list, where the first non-blank alias wins, and is then
 * converted by small private parsers that return null instead of throwing. Frame kind and master
 * status come from IMAGETYP first and from the image-type attribute second. The object keeps no
 * mutable state, and its type-name sets are fixed.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.math.abs

internal object FrameProcessor {
    /**
     * The names are uppercase because classifyFrameType matches the trimmed, uppercased IMAGETYP
     * against them exactly, so any new spelling must be added here in uppercase.
     */
    private val lightTypeNames = setOf("LIGHT", "LIGHT FRAME", "SNAPSHOT")
    private val darkTypeNames = setOf("DARK", "DARK FRAME", "MASTER DARK")
    private val flatTypeNames = setOf("FLAT", "FLAT FRAME", "MASTER FLAT")
    private val biasTypeNames = setOf("BIAS", "BIAS FRAME", "MASTER BIAS")
    private val darkFlatTypeNames = setOf("DARKFLAT", "DARK FLAT", "FLATDARK", "MASTER DARK FLAT")

    /**
     * Exposure comes from header keywords first. If none parses, it is the first frameExposureKeys
     * property whose value parses as a double. The kind and isMaster are decided separately, so a
     * master frame can still have kind UNKNOWN. Unlike the condition fields, the values read
     * through parseDouble are not checked for finiteness.
     */
    fun createRecord(
        path: Path,
        rawHeader: RawHeader,
    ): FrameHeader {
        val keywords = rawHeader.keywords
        // The raw IMAGETYP is stored unchanged in the record, and the same value drives both
        // classification and master detection.
        val rawImageType = keywords["IMAGETYP"]

        return FrameHeader(
            path = path,
            format = rawHeader.format,
            imageType = classifyFrameType(rawImageType, rawHeader.imageTypeAttr),
            isMaster =
                looksLikeMaster(rawImageType, rawHeader.imageTypeAttr, keywords),
            filter = HeaderAliases.firstNonBlank(keywords, HeaderAliases.filterKeys),
            exposureSec =
                parseDouble(keywords, HeaderAliases.exposureKeys)
                    ?: HeaderAliases.frameExposureKeys
                        .mapNotNull { key -> rawHeader.properties[key]?.toDoubleOrNull() }
                        .firstOrNull(),
            gain = parseInteger(keywords, HeaderAliases.gainKeys),
            offset = parseInteger(keywords, HeaderAliases.offsetKeys),
            egain = parseDouble(keywords, HeaderAliases.egainKeys),
            readoutModeName = HeaderAliases.firstNonBlank(keywords, HeaderAliases.readoutModeKeys),
            setTempC = parseDouble(keywords, HeaderAliases.setTempKeys),
            ccdTempC = parseDouble(keywords, HeaderAliases.ccdTempKeys),
            rotatorDeg = parseDouble(keywords, HeaderAliases.rotatorKeys),
            objectRotDeg = parseDouble(keywords, HeaderAliases.objectRotKeys),
            dateObs = parseDateTime(HeaderAliases.firstNonBlank(keywords, HeaderAliases.dateObsKeys)),
            binX = parseInteger(keywords, HeaderAliases.xBinningKeys),
            binY = parseInteger(keywords, HeaderAliases.yBinningKeys),
            objectName = HeaderAliases.firstNonBlank(keywords, HeaderAliases.objectKeys),
            instrument = HeaderAliases.firstNonBlank(keywords, HeaderAliases.instrumentKeys),
            rawImageType = rawImageType,
            bayerPattern = parseFilterName(keywords, rawHeader.cfaPattern),
            subNameKeys = HistoryParser.parseKeys(rawHeader.properties),
            conditions = parseConditions(keywords),
            masterSubs = parseInteger(keywords, HeaderAliases.subNamesKeys),
            masterBuiltAt =
                parseDateTime(
                    HeaderAliases.firstNonBlank(keywords, HeaderAliases.buildKeys),
                ),
        )
    }

    // DATE-AVG through pedestal are gathered into one value; null when none of them is present.
    private fun parseConditions(keywords: Map<String, String>): FrameConditions? =
        FrameConditions(
            dateAvg = parseDateTime(HeaderAliases.firstNonBlank(keywords, HeaderAliases.dateAvgKeys)),
            raDeg = parseFiniteDouble(keywords, HeaderAliases.raKeys),
            decDeg = parseFiniteDouble(keywords, HeaderAliases.decKeys),
            siteLatDeg = parseFiniteDouble(keywords, HeaderAliases.siteLatKeys),
            siteLongDeg = parseFiniteDouble(keywords, HeaderAliases.siteLongKeys),
            centAltDeg = parseFiniteDouble(keywords, HeaderAliases.centralAltKeys),
            airmass = parseFiniteDouble(keywords, HeaderAliases.airmassKeys),
            mpsas = parseFiniteDouble(keywords, HeaderAliases.mpsasKeys),
            skyBrightness = parseFiniteDouble(keywords, HeaderAliases.skyBrightnessKeys),
            pedestal = parseFiniteDouble(keywords, HeaderAliases.pedestalKeys),
        ).takeUnless { it.isEmpty() }

    // A non-finite condition value (NaN/Infinity) is treated as no signal.
    private fun parseFiniteDouble(
        keywords: Map<String, String>,
        keys: List<String>,
    ): Double? = parseDouble(keywords, keys)?.takeIf { abs(it) <= Double.MAX_VALUE }

    /**
     * Returns the Bayer pattern. The keyword aliases take precedence over the raw CFA pattern, and
     * a blank CFA pattern counts as absent. For example, " rggb " becomes "RGGB".
     */
    private fun parseFilterName(
        keywords: Map<String, String>,
        rawCfaPattern: String?,
    ): String? {
        // The elvis chain returns null from the whole function when neither source has a value.
        val bayerPattern =
            HeaderAliases.firstNonBlank(keywords, HeaderAliases.bayerPatternKeys)
                ?: rawCfaPattern?.takeIf { it.isNotBlank() }
                ?: return null
        // Canonical uppercase form.
        return bayerPattern.trim().uppercase(Locale.ROOT)
    }

    /**
     * When IMAGETYP is missing or matches none of the sets, classification falls back to the
     * attribute and uses substring tests there.
     */
    private fun classifyFrameType(
        imageType: String?,
        imageTypeAttr: String?,
    ): FrameKind {
        val normalized = imageType?.trim()?.uppercase(Locale.ROOT)
        if (normalized != null) {
            when (normalized) {
                in lightTypeNames -> return FrameKind.LIGHT
                in darkTypeNames -> return FrameKind.DARK
                in flatTypeNames -> return FrameKind.FLAT
                in biasTypeNames -> return FrameKind.BIAS
                in darkFlatTypeNames -> return FrameKind.DARKFLAT
            }
        }

        val attributeType = imageTypeAttr?.trim()?.uppercase(Locale.ROOT) ?: return FrameKind.UNKNOWN
        // The checks run in order and the first match wins. DARKFLAT is tested before DARK and
        // FLAT, so "MASTERDARKFLAT" maps to DARKFLAT. An attribute written with a space, such as
        // "DARK FLAT", contains "DARK" and maps to DARK. LIGHT requires an exact match, so "MASTER
        // LIGHT" ends as UNKNOWN.
        return when {
            attributeType == "LIGHT" -> FrameKind.LIGHT
            attributeType.contains("DARKFLAT") -> FrameKind.DARKFLAT
            attributeType.contains("DARK") -> FrameKind.DARK
            attributeType.contains("FLAT") -> FrameKind.FLAT
            attributeType.contains("BIAS") -> FrameKind.BIAS
            else -> FrameKind.UNKNOWN
        }
    }

    /**
     * A frame counts as a master when IMAGETYP contains "master" anywhere, when the attribute
     * starts with "Master", or when an NFMASTER keyword exists, whatever its value.
     */
    private fun looksLikeMaster(
        imageType: String?,
        imageTypeAttr: String?,
        keywords: Map<String, String>,
    ): Boolean =
        imageType?.contains("master", ignoreCase = true) == true ||
            imageTypeAttr?.startsWith("Master", ignoreCase = true) == true ||
            keywords.containsKey("NFMASTER")

    private fun parseDouble(
        keywords: Map<String, String>,
        keys: List<String>,
    ): Double? = HeaderAliases.firstNonBlank(keywords, keys)?.toDoubleOrNull()

    /**
     * Decimal text is truncated toward zero, so "120.0" gives 120 and "-2.7" gives -2. Through
     * Double.toInt, a value out of range saturates, so "1e12" gives Int.MAX_VALUE.
     */
    private fun parseInteger(
        keywords: Map<String, String>,
        keys: List<String>,
    ): Int? {
        val value = HeaderAliases.firstNonBlank(keywords, keys) ?: return null
        return value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt()
    }

    /**
     * A header time without a trailing Z is read as UTC by appending one. Instant.parse needs both
     * a date and a time, so a date-only value yields null.
     */
    private fun parseDateTime(value: String?): Instant? {
        if (value.isNullOrBlank()) {
            return null
        }
        val trimmed = value.trim()
        val zoned =
            if (trimmed.endsWith("Z") || trimmed.endsWith("z")) trimmed else trimmed + "Z"
        return try {
            Instant.parse(zoned)
        } catch (e: DateTimeParseException) {
            null
        } catch (e: ArithmeticException) {
            // Discard a timestamp that cannot be represented, don't abort
            null
        }
    }
}
