package com.taldarix.nightfront.scheduler

/**
 * Uniform bin grid for one night: `binCount` bins of `binSeconds`
 * starting at `startEpochSec`.
 */
class TimeGrid(
    private val nightIndex: Int,
    val startEpochSec: Long,
    val binCount: Int,
    private val binSeconds: Long,
) {
    /** Start time of bin [i]. */
    fun binTimeAt(i: Int): Long = startEpochSec + i * binSeconds
}
