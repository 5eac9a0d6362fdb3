package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.model.MoonAvoidanceTable

/**
 * A derived avoidance-table grid plus its provenance: the site, filters,
 * target altitude, threshold and number of nights, with the cell grid and its
 * low and high variants. Null cells are holes.
 */
data class MoonTableBuild(
    val site: AltitudeSite,
    val siteKey: String,
    val filters: List<String>,
    val targetAltDeg: Double,
    val threshold: Double,
    val nights: Int,
    val cells: List<List<Double?>>,
    val cellsLow: List<List<Double?>>,
    val cellsHigh: List<List<Double?>>,
) {
    /** Number of empty cells. */
    val nullCells: Int get() = cells.sumOf { row -> row.count { it == null } }

    /** The largest value anywhere in the grid. */
    val maxCell: Double? get() = cells.flatMap { it }.filterNotNull().maxOrNull()

    /** The model record for this build. */
    fun toModel(): MoonAvoidanceTable = MoonAvoidanceTable(
        filters = filters,
        agesDays = MoonModel.ageSteps,
        altBandEdgesDeg = MoonReportBuilder.altitudeBands,
        cells = cells,
    )
}
