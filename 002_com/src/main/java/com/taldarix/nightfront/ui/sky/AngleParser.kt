package com.taldarix.nightfront.ui.sky

/**
 * Strict validator for decimal-degree angle input.
 */
internal object AngleParser {
    /** Parse a decimal-degrees field in [0, 360); a trailing degree sign and a
     *  decimal comma are accepted. Non-numeric and out-of-range input is refused
     *  with a message. */
    fun parse(raw: String): ParseResult {
        // The trailing degree sign is removed between two trims, so "12,5 °" becomes "12.5".
        val t = raw.trim().removeSuffix("°").trim().replace(',', '.')
        // "NaN" and "Infinity" parse as doubles but are refused here.
        val v = t.toDoubleOrNull()?.takeIf { it.isFinite() }
            ?: return ParseResult.Refused(UiMessages.notAngleMessage(raw.trim()))
        // The range is half-open, so 360.0 is refused.
        if (v < 0.0 || v >= 360.0) return ParseResult.Refused(UiMessages.outOfRangeMessage(t))
        return ParseResult.Angle(v)
    }

    sealed interface ParseResult {
        data class Angle(val deg: Double) : ParseResult
        data class Refused(val reason: String) : ParseResult
    }
}
