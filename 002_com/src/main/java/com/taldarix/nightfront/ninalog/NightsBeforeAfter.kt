/*
 * Groups before and after night statistics, each nullable, with reason strings and hold counts.
 */
package com.taldarix.nightfront.ninalog

data class NightsBeforeAfter(
    val before: NightSeriesStats?,
    val after: NightSeriesStats?,
    val beforeWhy: String?,
    val afterWhy: String?,
    val beforeHolds: HoldCounts,
    val afterHolds: HoldCounts
)
