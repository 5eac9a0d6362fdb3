package com.taldarix.nightfront.processing

import kotlin.text.Regex
import kotlin.text.RegexOption

// Recovers the ImageIntegration source file names from a PixInsight ProcessingHistory property and
// re-matches them into SubNameKeys.
object HistoryParser {

    /**
     * Quotes and angle brackets cannot be part of the name, so one match never runs across an
     * attribute or tag boundary.
     */
    private val FILE_PATTERN = Regex(
        "[\"']([^\"'<>]*\\.(?:xisf|fits|fit|fts))[\"']",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Matches _gain_offset_exposures_temperature_, e.g. "_120_30_180.5s_-10_" gives gain 120,
     * offset 30, exposure 180.5, temperature -10.
     */
    private val SUB_NAME_FINGERPRINT = Regex("_(\\d+)_(\\d+)_(\\d+(?:\\.\\d+)?)s_(-?\\d+(?:\\.\\d+)?)_")

    // The keys the history yields, or null when there is no history, no source names, or the names
    // lack the fingerprint fields or disagree on gain or offset.
    fun parseKeys(map: Map<String, String>): SubNameKeys? {
        val history = map["PixInsight:ProcessingHistory"] ?: return null
        return buildKeys(extractFileNames(history))
    }

    // De-escaped, non-blank, de-duplicated source file names from the last ImageIntegration instance
    // in the history, bounded at its instance close tag.
    fun extractFileNames(history: String): List<String> {
        // Only the last ImageIntegration in the history is read; earlier instances are ignored.
        val start = history.lastIndexOf("ImageIntegration")
        if (start < 0) return emptyList()
        // Without a close tag the search runs to the end of the history.
        val end = history.indexOf("</instance>", start).let { if (it < 0) history.length else it }
        return FILE_PATTERN.findAll(history.substring(start, end))
            .map { it.groupValues[1].unescapeXml().substringAfterLast('/').substringAfterLast('\\') }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
    }

    // Every name must carry the fingerprint fields and agree on gain and offset; temperature and
    // exposure are reported only when all names agree.
    fun buildKeys(names: List<String>): SubNameKeys? {
        if (names.isEmpty()) return null
        val samples = names.map { name ->
            val m = SUB_NAME_FINGERPRINT.find(name) ?: return null
            // Exposure and temperature are rounded before the agreement check, so readings that
            // round alike count as equal.
            Sample(
                gain = m.groupValues[1].toIntOrNull() ?: return null,
                offset = m.groupValues[2].toIntOrNull() ?: return null,
                exposureSec = m.groupValues[3].toDoubleOrNull()?.let { FrameMath.roundToThousandth(it) } ?: return null,
                tempC = m.groupValues[4].toDoubleOrNull()?.let { FrameMath.roundHalfUp(it) } ?: return null,
            )
        }
        return SubNameKeys(
            gain = samples.map { it.gain }.uniqueOrNull() ?: return null,
            offset = samples.map { it.offset }.uniqueOrNull() ?: return null,
            tempC = samples.map { it.tempC }.uniqueOrNull(),
            subCount = names.size,
            exposureSec = samples.map { it.exposureSec }.uniqueOrNull(),
        )
    }

    // Undoes the five XML entity escapes, &amp; last.
    private fun String.unescapeXml(): String = replace("&quot;", "\"")
        .replace("&apos;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&amp;", "&")

    private fun <T> List<T>.uniqueOrNull(): T? = distinct().singleOrNull()

    private class Sample(val gain: Int, val offset: Int, val exposureSec: Double, val tempC: Int)
}
