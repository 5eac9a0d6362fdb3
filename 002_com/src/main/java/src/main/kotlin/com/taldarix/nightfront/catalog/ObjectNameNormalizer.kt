package com.taldarix.nightfront.catalog

import kotlin.text.Regex

/**
 * Normalizes catalog object designations so, e.g., "NGC 457", "NGC457", and "NGC 00457" all
 * resolve to the same canonical key, "NGC457".
 */
fun normalize(s: String): String {
    var key = s.trim().uppercase()

    // Folding Messier designations
    key = key.replace("MESSIER", "M")

    // Remove all separators
    key = key.replace(Regex("[\\s\\-_]+"), "")
    if (key.isEmpty()) return ""

    // Strip leading zeros from any numeric run NOT preceded by a digit
    key = key.replace(Regex("(^|[^0-9])0+(\\d)")) { match ->
        "${match.groupValues[1]}${match.groupValues[2]}"
    }
    return key
}

/** [normalize] under the name its callers use. */
object ObjectNameNormalizer {
    fun normalize(s: String): String = com.taldarix.nightfront.catalog.normalize(s)
}
