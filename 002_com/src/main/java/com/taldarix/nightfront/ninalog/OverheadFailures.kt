/*
 * Counts failed, interrupted and unmeasured overheads; total sums them on each read.
 */
package com.taldarix.nightfront.ninalog

data class OverheadFailures(
    val failed: Int = 0,
    val interrupted: Int = 0,
    val unmeasured: Int = 0,
) {
    val total: Int get() = failed + interrupted + unmeasured
}
