package com.taldarix.nightfront.discovery

object ObjectNameMatcher {
    val catalogPrefixes: List<Pair<String, String>> = listOf(
        "M" to "Messier",
        "NGC" to "NGC",
        "IC" to "IC",
        "C" to "Caldwell",
        "Sh2" to "Sharpless",
        "LBN" to "LBN",
        "LDN" to "LDN",
        "B" to "Barnard",
        "vdB" to "van den Bergh",
        "SNR" to "SNR (Green)",
        "PN" to "PN (SEC)",
        "Abell" to "Abell (clusters + PNe)",
        "Arp" to "Arp",
        "HCG" to "Hickson",
        "Pal" to "Palomar",
        "UGC" to "UGC"
    )

    /** The characters allowed directly after a catalog prefix before its number. */
    private val separators = setOf(' ', '-', '_')

    /** True when the object carries a designation of the given catalog: the
     *  prefix must be followed by a separator or a digit. */
    fun matchesDesignation(obj: CatalogObject, key: String): Boolean {
        // Key and identifiers are both lowercased, so "ngc", "NGC" and "Ngc" match alike.
        val prefix = key.lowercase()
        // The main designation is checked along with every identifier, and any one match is
        // enough.
        return (listOf(obj.designation) + obj.identifiers).any {
            val id = it.trim().lowercase()
            // The PN key skips the prefix rule below, so "PN" followed directly by a digit does
            // not match.
            if (prefix == "pn") {
                // The PN key matches "PN G…" and "PK …" designations.
                return@any id.startsWith("pn g") || id.startsWith("pk ")
            }
            // The separator-or-digit check keeps "M" from matching "Mel 111" while still matching
            // "M31" and "M 31".
            id.startsWith(prefix) && id.length > prefix.length &&
                (id[prefix.length] in separators || id[prefix.length].isDigit())
        }
    }

    /** True when the object carries a designation from any of the keys, or
     *  when no keys are selected (the filter is off). */
    fun matchesAny(catalogs: Set<String>, obj: CatalogObject): Boolean =
        catalogs.isEmpty() || catalogs.any { matchesDesignation(obj, it) }
}
