package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.ComparisonStarConfig
import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.TransitChecks
import com.taldarix.nightfront.app.TransitComparisonsConfig
import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.discovery.ComparisonPoint
import com.taldarix.nightfront.discovery.ComparisonSearch
import com.taldarix.nightfront.discovery.DetectionClassifier
import kotlin.math.abs

/**
 * Pure assembly of the detector tray from a saved [TransitComparisonsConfig],
 * kept out of the composables so it is unit-testable without Compose.
 *
 * Rows are ordered "in field" first, ties broken by closeness of the star's
 * `V` to the host's `V`.
 */
object ComparisonRowBuilder {

    /**
     * Stars from the snapshot that are flagged for the tray; a missing star
     * list counts as empty.
     */
    fun visibleStars(snapshot: TransitComparisonsConfig): List<ComparisonStarConfig> =
        (snapshot.stars ?: emptyList()).filter { it.isPositionValid }

    /**
     * The row's label: the catalog designation when the star has one,
     * otherwise its position formatted via [DetectionClassifier.formatCoordinates].
     */
    fun starLabel(star: ComparisonStarConfig): String = star.designation
        ?: DetectionClassifier.formatCoordinates(star.raDeg!!, star.decDeg!!)

    /**
     * Map each usable comparison star of [snapshot] to a row, carrying
     * [inField] (aligned to the [visibleStars] order) through unchanged,
     * then sort the rows with [sortByDistance].
     */
    fun buildRows(snapshot: TransitComparisonsConfig, inField: List<Boolean>?): List<ComparisonStarRow> =
        sortByDistance(
            visibleStars(snapshot).mapIndexed { i, star ->
                ComparisonStarRow(
                    designation = starLabel(star),
                    vMag = star.vMag!!,
                    bMinusV = star.bMinusV?.takeIf { it.isFinite() },
                    inField = inField?.getOrNull(i),
                )
            },
            snapshot.hostVMag,
        )

    /** The shared ordering: "in field" first, ties broken by closeness to the host's magnitude. */
    fun sortByDistance(rows: List<ComparisonStarRow>, hostVMag: Double?): List<ComparisonStarRow> {
        // A non-finite host magnitude counts as unknown. Every distance then ties at 0.0, so only
        // the in-field order applies.
        val host = hostVMag?.takeIf { it.isFinite() }
        // An unknown flag (null) sorts together with false, after every true row.
        val inFieldFirst = compareByDescending<ComparisonStarRow> { it.inField == true } // true before false
        // sortedWith is stable, so rows that tie keep their input order. With host V 10.0, rows at
        // 11.0 and 9.5 sort as 9.5 (distance 0.5), then 11.0 (distance 1.0).
        return rows.sortedWith(inFieldFirst.thenBy { if (host == null) 0.0 else abs(it.vMag - host) })
    }

    /** Trailing label of the expand/collapse control; null when there are at most 10 rows. */
    fun showMoreLabel(totalCount: Int, isExpanded: Boolean): String? =
        if (totalCount <= 10) null else if (isExpanded) "Show fewer" else ComparisonMessages.showAllLabel(totalCount)

    /** Rows shown: the first 10 unless [showAll] is set. */
    fun applyVisibleLimit(rows: List<ComparisonStarRow>, showAll: Boolean): List<ComparisonStarRow> {
        // A list of exactly 10 rows is shown whole. This matches showMoreLabel, which offers no
        // toggle at 10 rows or fewer.
        return if (!showAll && rows.size > 10) rows.take(10) else rows
    }

    /**
     * Rows for the transit of [reservation] selected at the host position.
     * In-field flags are only computed when the host position is known and
     * [bounds] are defined.
     */
    fun buildRowsForReservation(
        reservation: ReservationConfig,
        hostRaDeg: Double?,
        hostDecDeg: Double?,
        positionAngleDeg: Double,
        bounds: CatalogEntry.Bounds?,
    ): List<ComparisonStarRow> {
        // When no transit can be selected, the tray is empty rather than failing.
        val transitComparisons = TransitChecks.selectTransit(reservation, hostRaDeg, hostDecDeg, bounds)
            ?: return emptyList()
        // Without a host position or defined bounds, every row's inField is null. The order then
        // rests on magnitude closeness alone.
        val inFieldFlags =
            if (hostRaDeg != null && hostDecDeg != null && bounds != null && bounds.isValid) {
                ComparisonSearch.matchComparisonPoints(
                    visibleStars(transitComparisons).map { ComparisonPoint(it.raDeg!!, it.decDeg!!) },
                    hostRaDeg,
                    hostDecDeg,
                    positionAngleDeg,
                    bounds,
                )
            } else {
                null
            }
        return buildRows(transitComparisons, inFieldFlags)
    }
}
