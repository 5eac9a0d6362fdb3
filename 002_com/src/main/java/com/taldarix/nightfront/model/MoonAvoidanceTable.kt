package com.taldarix.nightfront.model

import kotlin.math.max

/**
 * One rule's table: for the [filters] it was built from, rows by Moon age over one lunation and
 * columns by Moon-altitude band; each cell is a separation in degrees, or null for none.
 *
 * The table is validated as it is constructed and throws when it is not one; [Builder.build]
 * reports the problem in a [BuildResult] instead. The `lookup` path reads from primitive arrays
 * copied from the validated fields.
 */
class MoonAvoidanceTable(
    private val filters: List<String>,
    val agesDays: List<Double>,
    val altBandEdgesDeg: List<Double>,
    val cells: List<List<Double?>>,
) {
    /**
     * Init blocks and property initializers run in declaration order, so validation must stay
     * above the arrays below; on an unchecked shape, flatCells could index past a row.
     */
    init {
        validate(filters, agesDays, altBandEdgesDeg, cells)?.let {
            throw IllegalArgumentException("Not a moon table: $it")
        }
    }

    private val agesDaysArray = agesDays.toDoubleArray()
    private val altBandEdgesArray = altBandEdgesDeg.toDoubleArray()
    /**
     * n edges make n+1 bands: edges [-15, 5] give below -15, -15 up to 5, and 5 or higher.
     */
    private val cellsPerRow = altBandEdgesArray.size + 1
    /**
     * Row-major layout: with 3 cells per row, gridIndex 7 is row 2, column 1. An empty cell
     * becomes +∞, so the max in lookup chooses it.
     */
    private val flatCells = DoubleArray(agesDaysArray.size * cellsPerRow) { gridIndex ->
        cells[gridIndex / cellsPerRow][gridIndex % cellsPerRow] ?: Double.POSITIVE_INFINITY
    }

    /** Whether [filter] is one this table was built from. */
    fun hasFilter(filter: String): Boolean = filter in filters

    /**
     * The separation for a Moon of this [ageDays] sitting at this [altitudeDeg]. The altitude
     * picks the band it falls in. An age that is a row of the table takes that row's cell;
     * between rows it takes the larger of the two bounding rows' cells, wrapping over the
     * lunation. An empty cell reads as infinite.
     */
    fun lookup(ageDays: Double, altitudeDeg: Double): Double {
        // The band that contains the Moon's altitude; a height past the last edge is the last band's.
        var col = 0
        // An altitude equal to an edge belongs to the band above that edge.
        while (col < altBandEdgesArray.size && altitudeDeg >= altBandEdgesArray[col]) col++
        // First age row not before the Moon's age, by binary search.
        var rowIndex = 0
        var rowCount = agesDaysArray.size
        while (rowIndex < rowCount) {
            val mid = (rowIndex + rowCount) ushr 1
            // Ends at the count of ages smaller than ageDays.
            if (agesDaysArray[mid] < ageDays) rowIndex = mid + 1 else rowCount = mid
        }
        if (rowIndex < agesDaysArray.size && agesDaysArray[rowIndex] == ageDays) {
            return flatCells[rowIndex * cellsPerRow + col]
        }
        // Past the last row or before the first, the bounding rows are the last and the first,
        // across the lunation's wrap. With ages 0.5, 1.5, …, 29.5, an age of 0.2 reads rows 29.5
        // and 0.5.
        val rowAfter = if (rowIndex == agesDaysArray.size) 0 else rowIndex
        val rowBefore = if (rowIndex == 0) agesDaysArray.size - 1 else rowIndex - 1
        // Between rows the larger separation wins, so the age gets at least what each neighbouring
        // row asks.
        return max(flatCells[rowBefore * cellsPerRow + col], flatCells[rowAfter * cellsPerRow + col])
    }

    override fun toString(): String = "MoonAvoidanceTable(filters=$filters, agesDays=$agesDays, " +
            "altBandEdgesDeg=$altBandEdgesDeg, cells=$cells)"

    /**
     * Named Builder, so build is reachable as MoonAvoidanceTable.build and as
     * MoonAvoidanceTable.Builder.build.
     */
    companion object Builder {
        /**
         * The table, or why it is not one: the checks run in order, and the first failure is
         * the reason.
         */
        fun build(
            filters: List<String>,
            agesDays: List<Double>,
            altBandEdgesDeg: List<Double>,
            cells: List<List<Double?>>,
        ): BuildResult {
            // The constructor repeats these checks; they have just passed, so it does not throw.
            val problem = validate(filters, agesDays, altBandEdgesDeg, cells)
            if (problem != null) return BuildResult(null, problem)
            return BuildResult(
                MoonAvoidanceTable(filters, agesDays, altBandEdgesDeg, cells),
                null,
            )
        }

        /** The checks in order, each with the reason to show; null when the table is sound. */
        private fun validate(
            filters: List<String>,
            agesDays: List<Double>,
            altBandEdgesDeg: List<Double>,
            cells: List<List<Double?>>,
        ): String? {
            if (filters.isEmpty()) return "it names no filter it was built from"
            if (agesDays.size < 2) return "it has fewer than two Moon ages"
            val lunationDays = 29.53059
            if (agesDays.any { !it.isFinite() || it < 0.0 || it > lunationDays }) {
                return "a Moon age is outside one lunation"
            }
            // Strictly increasing: a repeated age fails, and lookup's binary search depends on
            // this order.
            if (agesDays.zipWithNext().any { (younger, older) -> older <= younger }) {
                return "its Moon ages are not increasing"
            }
            // The wrap from the last age back to the first counts as a gap too.
            val wrapGapDays = agesDays.zipWithNext { younger, older -> older - younger } +
                (agesDays.first() + lunationDays - agesDays.last())
            // One day plus a little slack for rounding.
            if (wrapGapDays.any { it > 1.000000001 }) {
                // With a last age of 29.0 and a first of 0.0, the wrap gap is 0.53 days.
                return "its Moon ages leave a gap wider than 1.0 days"
            }
            // An empty edge list passes and gives a single band, one cell per row.
            if (altBandEdgesDeg.any { !it.isFinite() }) return "a Moon-altitude band edge is not a number"
            if (altBandEdgesDeg.zipWithNext().any { (lower, higher) -> higher <= lower }) {
                return "its Moon-altitude band edges are not increasing"
            }
            if (cells.size != agesDays.size) {
                return "it has ${cells.size} rows for ${agesDays.size} Moon ages"
            }
            if (cells.any { it.size != altBandEdgesDeg.size + 1 }) {
                return "a row does not have one cell per Moon-altitude band"
            }
            // A null cell passes; lookup reads it as infinite.
            if (cells.flatten().any { it != null && (!it.isFinite() || it !in 0.0..180.0) }) {
                return "a cell is not a separation from 0° to 180°"
            }
            return null
        }
    }

    /**
     * The Builder's answer: the table, or the reason there is none.
     */
    class BuildResult(
        val table: MoonAvoidanceTable?,
        val problem: String?,
    ) {
        override fun toString(): String = "Built(table=$table, problem=$problem)"

        override fun equals(other: Any?): Boolean = this === other || other is BuildResult &&
                table == other.table && problem == other.problem

        override fun hashCode(): Int = (table?.hashCode() ?: 0) * 31 + (problem?.hashCode() ?: 0)
    }

    /**
     * Equality and hash cover only the constructor lists; the arrays are derived from them.
     */
    override fun equals(other: Any?): Boolean = this === other || other is MoonAvoidanceTable &&
            filters == other.filters && agesDays == other.agesDays &&
            altBandEdgesDeg == other.altBandEdgesDeg && cells == other.cells

    override fun hashCode(): Int =
        (((filters.hashCode() * 31 + agesDays.hashCode()) * 31 + altBandEdgesDeg.hashCode()) * 31 +
                cells.hashCode())
}
