/*
 * Pulls camera settings (gain, offset, temperature, exposure and binning) out of filename-like
 * text using case-insensitive regexes. parseTokens reads one string and leaves a field null when
 * its pattern finds nothing or the number does not parse. parseTokensFromPath calls parseTokens on
 * each path segment from the leaf upward and keeps the first value found for each field.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import kotlin.text.RegexOption

object FilenameParser {

    /**
     * The lookbehind rejects a keyword that directly follows a letter or digit, so "_GN-100" gives
     * 100 but "XGN-100" gives nothing.
     */
    private val GAIN_PATTERN = Regex(
        """(?<![A-Z0-9])(?:GN|GAIN)[-_](\d+)""",
        RegexOption.IGNORE_CASE
    )
    private val OFFSET_PATTERN = Regex(
        """(?<![A-Z0-9])(?:OFFSET|OFS|OS)[-_](\d+)""",
        RegexOption.IGNORE_CASE
    )
    private val TEMP_PATTERN = Regex(
        """(?<![A-Z0-9])TEMP[-_](-?\d+(?:\.\d+)?)""",
        RegexOption.IGNORE_CASE
    )
    /**
     * A trailing "s" is required: "EXP_300s" gives 300.0, while "EXP_300" matches nothing.
     */
    private val EXPOSURE_PATTERN = Regex(
        """(?<![A-Z0-9])(?:EXPOSURE|EXP)[-_](\d+(?:\.\d+)?)s""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Each factor is one digit, so "BIN_2" yields "2x2" and "BIN-1x2" yields "1x2".
     */
    private val BIN_PATTERN = Regex(
        """(?<![A-Z0-9])BIN[-_](\d)(?:x(\d))?""",
        RegexOption.IGNORE_CASE
    )

    fun parseTokens(s: String): Tokens =
        Tokens(
            gain = GAIN_PATTERN.find(s)?.groupValues?.get(1)?.toIntOrNull(),
            offset = OFFSET_PATTERN.find(s)?.groupValues?.get(1)?.toIntOrNull(),
            tempC = TEMP_PATTERN.find(s)?.groupValues?.get(1)?.toDoubleOrNull()?.let {
                FrameMath.roundHalfUp(it)
            },
            exposureSec = EXPOSURE_PATTERN.find(s)?.groupValues?.get(1)?.toDoubleOrNull(),
            binning = BIN_PATTERN.find(s)?.let { match ->
                val first = match.groupValues[1]
                // An absent second group comes back as an empty string, not null, so the empty
                // check is what makes the square fallback apply.
                val second = match.groupValues.getOrNull(2)?.takeIf { it.isNotEmpty() } ?: first
                "${first}x$second"
            }
        )

    /**
     * Scan [path] and all ancestor directories up to (but not including)
     * [stop], returning the first non-null value for each token field,
     * so closer segments take priority. The scan also ends once an
     * ancestor is no longer inside [stop]. This lets tokens on a folder
     * name (e.g. `GN-2400`) apply to an untokenized filename.
     */
    fun parseTokensFromPath(path: Path, stop: Path?): Tokens {
        var acc = Tokens()
        var current: Path? = path
        // A nameCount of 0 ends the loop at a root or empty path.
        while (current != null && (stop == null || current != stop) && current.nameCount > 0) {
            val segmentTokens = parseTokens(
                current.fileName?.toString() ?: ""
            )
            // The accumulated value wins, so a field found on a nearer segment is never replaced
            // by one from a folder above it.
            acc = Tokens(
                gain = acc.gain ?: segmentTokens.gain,
                offset = acc.offset ?: segmentTokens.offset,
                tempC = acc.tempC ?: segmentTokens.tempC,
                exposureSec = acc.exposureSec ?: segmentTokens.exposureSec,
                binning = acc.binning ?: segmentTokens.binning
            )
            current = current.parent
            if (stop != null && current != null && !current.startsWith(stop)) break
        }
        return acc
    }

    data class Tokens(
        val gain: Int? = null,
        val offset: Int? = null,
        val tempC: Int? = null,
        val exposureSec: Double? = null,
        val binning: String? = null
    )
}
