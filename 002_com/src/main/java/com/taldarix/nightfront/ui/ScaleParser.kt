package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.formatDouble

/**
 * Parse and format the scale field. Whitespace is stripped and a comma is accepted as
 * decimal separator.
 */
internal object ScaleParser {

    /**
     * Parse [s] as a Double clamped to the [0.1, 5.0] range. Returns null on a blank,
     * non-numeric or non-finite string. Commas are treated as decimal separators.
     */
    fun parse(s: String): Double? {
        val value = s.trim().replace(',', '.').toDoubleOrNull() ?: return null
        if (!value.isFinite()) return null
        // Clamped, not rejected: "7" gives 5.0, "0,05" gives 0.1.
        return value.coerceIn(0.1, 5.0)
    }

    /**
     * Format [d] for display in a text entry via [StackingDescriber.formatDouble].
     */
    fun format(d: Double): String = formatDouble(d)
}
