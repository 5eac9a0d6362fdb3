package com.taldarix.nightfront.ninalog

/**
 * What the session screen shows for the last nights ([newest] first).
 *
 * @property others the remaining listed nights, one view each.
 * @property olderNotListed how many older nights are not listed.
 * @property problems what could not be read, if anything.
 */
data class LastNightView(
    val newest: NightReportView?,
    val others: List<NightReportView>,
    val olderNotListed: Int,
    val problems: NightFrontProblems?,
)
