package com.taldarix.nightfront.processing

/**
 * How one value sits against its peers: how many peers, their median, and the z-score,
 * with an optional [note].
 */
data class PopulationContext(
    private val others: Int,
    private val median: Double?,
    val z: Double?,
    val note: String?,
)
