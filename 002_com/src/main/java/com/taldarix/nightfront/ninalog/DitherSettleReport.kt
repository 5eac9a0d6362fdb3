/*
 * Holds dither settle results, with succeeded values as doubles and failures as records, in
 * separate plain and phd2 lists.
 */
package com.taldarix.nightfront.ninalog

data class DitherSettleReport(
    val succeeded: List<Double> = emptyList(),
    val failed: List<FailedDitherSettle> = emptyList(),
    val phd2Succeeded: List<Double> = emptyList(),
    val phd2Failed: List<FailedDitherSettle> = emptyList(),
) {
    /**
     * False only when all four lists are empty, as in a report built with defaults.
     */
    val hasEntries: Boolean get() =
        succeeded.isNotEmpty() || failed.isNotEmpty() ||
            phd2Succeeded.isNotEmpty() || phd2Failed.isNotEmpty()

    companion object Factory {
        private val EMPTY = DitherSettleReport()
    }
}
