package com.taldarix.nightfront.discovery

object CatalogNameMatcher {
    /** Catalog prefix paired with its display name. */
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
        "UGC" to "UGC",
    )

    /**
     * Does [obj] belong to the catalog named by [prefix]? Checks [CatalogObject.designation] and each
     * entry of [CatalogObject.identifiers].
     *
     * Each name is trimmed and lowercased before matching. A name matches when it starts with the
     * prefix and the next char is one of [separatorChars] or a digit, so "M 31", "M-31" and "NGC224"
     * all match. The prefix `"pn"` is a special case: it matches names starting with `"pn g"` or `"pk "`.
     */
    fun matchesName(obj: CatalogObject, prefix: String): Boolean {
        // Only the prefix's case is normalised, not its whitespace, so " NGC" would not match.
        val needle = prefix.lowercase()
        // The primary name is tried first. One matching alias is enough, and with no aliases only
        // the name is checked.
        return (listOf(obj.designation) + obj.identifiers).any { candidate ->
            val name = candidate.trim().lowercase()
            // The "pn" prefix skips the separator rule: only names starting "pn g" or "pk " match,
            // so "PN 12" does not.
            if (needle == "pn") {
                name.startsWith("pn g") || name.startsWith("pk ")
            } else {
                // The length check guards the index read, so a bare "M" or "NGC" never matches.
                // "Messier 31" does not match prefix "M" because 'e' is neither a separator nor a
                // digit.
                name.startsWith(needle) &&
                    name.length > needle.length &&
                    (name[needle.length] in separatorChars || name[needle.length].isDigit())
            }
        }
    }

    /** Punctuation that may legitimately sit between an acronym prefix and its number ("M 31", "M-31"). */
    private val separatorChars: Set<Char> = setOf(' ', '-', '_')

    /** OR-join: true when [obj] matches ANY of the selected catalogue [names]; an empty set means "no filter". */
    fun matchesAnyName(names: Set<String>, obj: CatalogObject): Boolean =
        names.isEmpty() || names.any { matchesName(obj, it) }
}
