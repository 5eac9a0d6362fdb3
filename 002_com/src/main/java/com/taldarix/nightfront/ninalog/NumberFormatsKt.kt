/*
 * Formats doubles with zero or one decimal in the root locale, so the separator is always a dot.
 */
package com.taldarix.nightfront.ninalog

import java.util.Locale

fun formatWhole(d: Double): String = formatNoDecimals(d)

fun formatTenths(d: Double): String = formatOneDecimal(d)

private fun formatNoDecimals(d: Double): String {
    // Rounds half up, so 2.5 becomes 3.
    val formatted: String = String.format(Locale.ROOT, "%.0f", d)
    return formatted
}

private fun formatOneDecimal(d: Double): String {
    val formatted: String = String.format(Locale.ROOT, "%.1f", d)
    return formatted
}
