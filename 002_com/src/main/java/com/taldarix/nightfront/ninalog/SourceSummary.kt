package com.taldarix.nightfront.ninalog

/** Summary of one source's nights and its directly measured nights, blocks and seconds. */
data class SourceSummary(
    val source: String,
    val staleCacheTag: String?,
    val nights: Int,
    val directNights: Int,
    private val directBlocks: Int,
    val directSeconds: Long,
    /** mean absolute difference against the direct measurement */
    val meanAbsDifference: Double?,
    /** mean signed difference against the direct measurement */
    val bias: Double?,
)
