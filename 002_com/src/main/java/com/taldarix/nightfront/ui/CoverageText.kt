package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ui.MoonTextFormatter.ApplyScope
import com.taldarix.nightfront.ui.MoonTextFormatter.formatDays
import com.taldarix.nightfront.ui.MoonTextFormatter.formatDegrees

/**
 * Plain-language words for moon-planning coverage: what a Moon table or profile covers, and
 * what it does NOT (an unbound filter) or cannot apply (an unreadable moon file).
 */
object CoverageText {

    /**
     * One moon table's coverage, in the report's own words: the site, the filters it is
     * tied to, whether its file read cleanly, whether it was listed, whether it was
     * superseded, and its explicit binding (null = all of `filters`).
     */
    data class Place(
        val site: String,
        val filters: List<String>,
        val readable: Boolean = true,
        val listed: Boolean = true,
        val superseded: Boolean = false,
        /** The table's explicit binding; null = all of `filters`. */
        val bound: Collection<String>? = null,
    ) {
        /** The filters this table actually plans its moon avoidance for. */
        val boundFilters: List<String>
            get() = if (bound == null) filters else filters.filter { it in bound }
    }

    /** One filter group's coverage lines: the moon tables and the profile curve. */
    fun describeCoverage(
        covering: List<Place>,
        scope: ApplyScope,
    ): List<String> {
        // A null tableFilters means the curve covers every filter; otherwise only the filters the
        // table leaves unbound get the curve.
        val profiles = scope.tableFilters
        // With no covering table the group gets a single Curve line and no Table line.
        if (covering.isEmpty()) {
            return listOf("Curve: every filter" + if (scope.multiSite) ", every site" else "")
        }
        val places = covering.joinToString("; ") { placeLabel(it) }
        val table = "Table: $places"
        val curve = when {
            profiles == null ->
                "every filter" + if (scope.multiSite) ", every site" else ""
            // Across sites, the other sites always fall to the curve, even when every filter here
            // is bound.
            scope.multiSite ->
                scope.filterUnbound(profiles).let {
                    if (it.isEmpty()) "other sites" else it.joinToString(", ") + "; other sites"
                }
            else -> scope.filterUnbound(profiles).let {
                // An empty unbound list still yields a phrase, so the Curve line is never blank.
                if (it.isEmpty()) "filters the table does not cover" else it.joinToString(", ")
            }
        }
        return listOf(table, "Curve (Sep, Width): $curve")
    }

    /**
     * Superseded is checked first, so a superseded unreadable table shows only "(ignored)". A
     * table with filters but none bound reads "no bound filter".
     */
    private fun placeLabel(p: Place) = buildString {
        append(if (p.filters.isEmpty()) "a table" else p.boundFilters.ifEmpty { listOf("no bound filter") }.joinToString(", "))
        append(" at ").append(p.site)
        if (p.superseded) append(" (ignored)")
        else if (!p.readable) append(" (unreadable: ignored)")
        else if (!p.listed) append(" (ignored)")
    }

    /**
     * Unlike placeLabel, only an unreadable file is flagged; superseded and unlisted tables carry
     * no mark.
     */
    private fun placeDetail(p: Place) = buildString {
        append(p.site)
        append(if (p.filters.isEmpty()) "" else if (p.boundFilters.isEmpty()) " (no bound filter)" else " for ${p.boundFilters.joinToString(", ")}")
        if (!p.readable) append(" (unreadable: ignored)")
    }

    private fun placeName(p: Place) = buildString {
        append(p.site)
        if (!p.readable) append(" (unreadable: ignored)")
    }

    /** The curve-preview label; the Moon-up note only when [grade] is positive and [shape]
     *  exceeds [setSep]. */
    fun curveLabel(sepDeg: Double, widthDays: Double, shape: Double, setSep: Double, grade: Int): String {
        val s = formatDegrees(sepDeg)
        val w = formatDays(widthDays)
        // A grade of 0, or a shape equal to setSep, drops the Moon-up note.
        val transition = if (grade > 0 && shape > setSep) ", Moon " + formatDegrees(setSep) + " up" else ""
        return "— Curve $s, $w (Lorentzian$transition)"
    }

    fun unusedProfileNote(laterName: String): String =
        "Not used: a later profile named $laterName plans these filters."

    /** Table-tab caption: which overlays appear. */
    fun tableCaption(flat: Boolean, hasProfile: Boolean): String {
        val anchor = if (hasProfile) "your profile" else "your Min Moon Separation"
        return "Table: from your measured subs, per Moon age and Moon altitude. " +
            "Solid: $anchor." +
            if (flat) " Dashed: the tightest Lorentzian that clears the same data." else ""
    }

    fun tableDetailNote(summary: String): String = "Table detail at $summary"

    /**
     * One sentence naming what the developed curve is actually used for, so nightly plans
     * never silently answer for filters the table does not mention. Null when there is no
     * table to name.
     */
    fun moonTableSummary(covering: List<Place>): String? {
        if (covering.isEmpty()) return null
        val all = covering.joinToString(" and ") { placeDetail(it) }
        // This needs every table to have filters yet bind none; a single table with no filters
        // sends the whole list to the general sentence.
        if (covering.all { it.filters.isNotEmpty() && it.boundFilters.isEmpty() }) {
            // Exactly one table takes the singular wording.
            val few = covering.size == 1
            return "Moon ${if (few) "table" else "tables"} at " +
                "${covering.joinToString(" and ") { placeName(it) }}: no bound filter plans " +
                "with ${if (few) "it" else "them"}; Separation and Width apply."
        }
        return "Planned from its moon ${if (covering.size == 1) "table" else "tables"} at " +
            "$all; Separation and Width apply elsewhere."
    }
}
