package com.taldarix.nightfront.ninalog

/** Spread summary over a list of counts. */
data class CountStats(
    val n: Int,
    val median: Double?,
    val p90: Double?,
    val max: Int?,
) {
    companion object {
        /** Median/p90 via [OverheadSampleStats.percentile]; an empty input yields a zero count and null stats. */
        fun fromValues(values: List<Int>): CountStats {
            // Must return before values.max(), which throws on an empty list.
            if (values.isEmpty()) return CountStats(0, null, null, null)
            // Percentiles read this ascending double copy; max reads the original ints so it stays
            // an Int.
            val sorted = values.map { it.toDouble() }.sorted()
            return CountStats(
                n = sorted.size,
                median = OverheadSampleStats.percentile(sorted, 0.5),
                p90 = OverheadSampleStats.percentile(sorted, 0.9),
                max = values.max(),
            )
        }
    }
}
