package com.taldarix.nightfront.model

/**
 * A named moon-avoidance rule in scalar form — a separation, a width in days, a relax scale and
 * an altitude band — plus an optional per-filter [table].
 */
data class MoonAvoidanceProfile(
    val name: String,
    val separationDeg: Double,
    val widthDays: Double,
    val relaxScale: Int = 0,
    val minAltDeg: Double = -15.0,
    val maxAltDeg: Double = 5.0,
    val table: MoonAvoidanceTable? = null,
) {
    /**
     * This rule as [filter] acts on it: unchanged when there is no [table] or the table names
     * [filter], otherwise a copy without the table.
     */
    fun forFilter(filter: String): MoonAvoidanceProfile =
        if (table == null || table.hasFilter(filter)) this else copy(table = null)

    // The table is only listed when there is one.
    override fun toString(): String {
        // Same layout as the generated data-class string, so the output differs from it only by
        // leaving out a null table.
        val fields = "MoonAvoidanceProfile(name=$name, separationDeg=$separationDeg, widthDays=$widthDays, " +
                "relaxScale=$relaxScale, minAltDeg=$minAltDeg, maxAltDeg=$maxAltDeg"
        return if (table == null) "$fields)" else "$fields, table=$table)"
    }
}
