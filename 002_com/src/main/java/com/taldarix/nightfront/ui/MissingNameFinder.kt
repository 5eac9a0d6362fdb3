package com.taldarix.nightfront.ui

/** Finds names in use that are not among the known names, counted per name. */
object MissingNameFinder {

    /** One unknown name with the number of times it is used. */
    data class Missing(val name: String, val filters: Int)

    /**
     * `ownNames` = the known names; `names` = every name in use (null entries are skipped).
     * Result is sorted by name, case-insensitively first, then by natural order.
     */
    fun findMissing(ownNames: Collection<String>, names: Iterable<String?>): List<Missing> {
        val known = ownNames.toHashSet()
        val counts = HashMap<String, Int>()
        for (name in names) {
            if (name != null && name !in known) {
                // The first use records 1, and each repeat adds 1.
                counts.merge(name, 1, Int::plus)
            }
        }
        return counts.map { (name, filters) -> Missing(name, filters) }
            .sortedWith(
                compareBy(String.CASE_INSENSITIVE_ORDER) { missing: Missing -> missing.name }
                    .thenBy { it.name },
            )
    }
}
