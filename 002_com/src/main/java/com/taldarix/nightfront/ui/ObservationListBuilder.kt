package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.ConfigValidator
import com.taldarix.nightfront.discovery.SmallBodyWindow
import java.time.LocalDate
import java.util.Locale

/**
 * Projects screened small-body windows into a filtered, sorted and aliased list of
 * display rows.
 */
object ObservationListBuilder {

    /** Alias lookup keyed by normalised designation → display name. */
    fun buildAliasMap(pairs: List<ConfigValidator.NamePair>): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (p in pairs) {
            val designation = p.designation?.trim().orEmpty()
            if (designation.isEmpty()) continue
            val name = p.name?.trim().orEmpty()
            // Keys ignore case and surrounding spaces, and the first pair for a key wins: " C/1 "
            // then "c/1" keeps the first name. A blank name maps the designation to itself.
            map.putIfAbsent(normalizeKey(designation), if (name.isEmpty()) designation else name)
        }
        return map
    }

    /**
     * Locale.ROOT keeps the lowercasing the same whatever the device's default locale.
     */
    private fun normalizeKey(id: String): String = id.trim().lowercase(Locale.ROOT)

    /** The configured display name for [designation], or null (never throws). */
    fun resolveAlias(designation: String, aliasMap: Map<String, String>): String? =
        aliasMap[normalizeKey(designation)]

    /**
     * The visible rows: filtered by kind and the minimum number of nights, then sorted.
     *
     * @param kindFilter kind filter
     * @param minNights minimum number of nights
     */
    fun buildRows(
        screening: List<SmallBodyWindow>,
        date: LocalDate,
        viewingLatitude: Int,
        aliasMap: Map<String, String>,
        kindFilter: TargetKind,
        minNights: Int,
        sortKey: SortKey,
        ascending: Boolean,
    ): List<ProjectRow> {
        // minNights is inclusive: 3 admits a window of exactly 3 nights.
        val filtered = screening.filter { kindFilter.admits(it.row.kind) && it.nights >= minNights }
        return sortObservations(filtered, sortKey, ascending).map { o ->
            val row = o.row
            ProjectRow(
                o,
                row.designation,
                row.fullName.ifBlank { row.designation },
                SummaryText2.distinctLabel(row.designation, row.fullName),
                TargetPrediction.describeKind(row.kind),
                SummaryText2.peakLabel(o),
                SummaryText2.detailLine(o),
                o.peakNight?.toString() ?: "—",
                o.nights.toString(),
                SummaryText2.dateRange(o.windowFrom, o.windowTo),
                SummaryText2.monthLabel(o.bestMonth, date, viewingLatitude),
                String.format(Locale.ROOT, "%.3f", o.perihelionAu),
                resolveAlias(row.designation, aliasMap),
            )
        }
    }

    private fun lacksPeak(o: SmallBodyWindow) = o.peakMagnitude == null

    private fun lacksDate(o: SmallBodyWindow) = o.peakNight == null

    private fun neverFlagged(o: SmallBodyWindow) = false

    /**
     * Rows lacking the active sort key's value sink to the bottom, ordered by name.
     * The rest are ordered by the key, then by peak magnitude (missing last), then by name.
     */
    fun sortObservations(
        screening: List<SmallBodyWindow>,
        sortKey: SortKey,
        ascending: Boolean,
    ): List<SmallBodyWindow> {
        // Nights, Best, Object and Q never count as missing, so nothing sinks for them.
        val missing: (SmallBodyWindow) -> Boolean = when (sortKey) {
            SortKey.Peak -> ::lacksPeak
            SortKey.On -> ::lacksDate
            else -> ::neverFlagged
        }
        // Rows missing the key's value are split off first, so the non-null assertions in the Peak
        // and On comparators never see null.
        val (known, sunk) = screening.partition { missing(it).not() }
        val byName = compareBy<SmallBodyWindow> { it.row.fullName.lowercase() }
        val ranking: Comparator<SmallBodyWindow> = when (sortKey) {
            SortKey.Peak -> compareBy { it.peakMagnitude!! }
            SortKey.On -> compareBy { it.peakNight!! }
            SortKey.Nights -> compareBy { it.nights }
            SortKey.Best -> compareBy { it.bestMonth }
            SortKey.Object -> byName
            SortKey.Q -> compareBy { it.perihelionAu }
        }
        // Only the primary key is reversed; the magnitude and name tiebreakers below stay
        // ascending in either direction.
        val ordered = if (ascending) ranking else ranking.reversed()
        val body = ordered.thenBy(nullsLast<Double>()) { it.peakMagnitude }.then(byName)
        // Sunk rows always come after the ranked ones, ordered by name whatever the direction.
        return known.sortedWith(body) + sunk.sortedWith(byName)
    }
}
