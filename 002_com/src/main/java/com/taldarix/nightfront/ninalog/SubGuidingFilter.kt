package com.taldarix.nightfront.ninalog

/** One filter's guiding data: the charted subs and the counts of subs left out, by reason. */
data class SubGuidingFilter(
    val filter: String,
    val unit: ScaleUnit,
    val binning: Int?,
    val charted: List<GuidedSub>,
    val subs: Int,
    val noExposure: Int,
    val unguided: Int,
    val partlyGuided: Int,
    val thin: Int,
    val otherUnit: Int,
    val unmeasured: Int,
    val otherBinning: Int,
) {
    /**
     * Counts only valid charted subs, so it can be below charted.size.
     */
    val countGuidedEntries get() = charted.count { it.isSubValid() }
}
