package com.taldarix.nightfront.skymap

/**
 * What a refine learned: the catalogue snapshot, the tiles that were fetched
 * and how many tile requests failed.
 */
class RefineResult(
    val data: DoubleArray?,
    val valid: Boolean,
    val message: String?,
    /** The survey and level this refine sampled. */
    val params: HipsSurvey,
    val level: Int,
    val starMasks: Map<Long, ByteArray>,
    private val candidateCount: Int,
    val resolvedCount: Int,
    val matchedCount: Int,
)
