package com.taldarix.nightfront.discovery

/** Shared value parsing for the bundled-catalog parsers — RA/Dec sexagesimal to decimal degrees,
 * blank-as-null numeric fields, and OpenNGC name normalization. */
object CatalogValueParser {
    /** "NGC0224" → "NGC 224", "IC0005" → "IC 5"; anything else verbatim. */
    fun normalizeName(raw: String): String =
        Regex("""^(NGC|IC)0*(\d+)(.*)$""").find(raw)
            ?.let { "${it.groupValues[1]} ${it.groupValues[2]}${it.groupValues[3].trim()}" }
            ?: raw

    /** "HH:MM:SS.ss" RA → degrees; null when not three colon-separated parts. */
    fun parseRa(value: String): Double? {
        val p = value.trim().split(':')
        if (p.size != 3) return null
        val h = p[0].toDoubleOrNull() ?: return null
        val m = p[1].toDoubleOrNull() ?: return null
        val s = p[2].toDoubleOrNull() ?: return null
        // RA hours times 15 gives degrees. For example, 00:42:44.3 gives (0 + 0.7 + 0.0123) × 15 ≈
        // 10.68.
        return (h + m / 60.0 + s / 3600.0) * 15.0
    }

    /** "±DD:MM:SS.s" Dec → decimal degrees; null when not three colon-separated parts. */
    fun parseDec(value: String): Double? {
        val v = value.trim()
        val p = v.split(':')
        if (p.size != 3) return null
        // The sign is removed here and applied to the combined value, so it covers minutes and
        // seconds too. For example, "-00:30:00" gives -0.5.
        val d = p[0].trim().removePrefix("+").removePrefix("-").toDoubleOrNull() ?: return null
        val m = p[1].toDoubleOrNull() ?: return null
        val s = p[2].toDoubleOrNull() ?: return null
        val degrees = d + m / 60.0 + s / 3600.0
        return if (v.startsWith("-")) -degrees else degrees
    }

    /** Trimmed and parsed; null when blank or non-numeric. */
    fun parseDoubleOrNull(value: String): Double? = value.trim().toDoubleOrNull()
}
