/*
 * Holds seeing totals over nights and blocks, with inside, better, worse and unbanded counts and
 * per-category statistics.
 */
package com.taldarix.nightfront.ninalog

data class SeeingSummary(
    val source: String,
    val staleCacheTag: String?,
    val nights: Int,
    val blocks: Int,
    val seconds: Long,
    val inside: Int,
    val better: Int,
    val worse: Int,
    val unbanded: Int,
    val categories: List<SeeingCategoryStat>,
)
