package com.taldarix.nightfront.planning

/**
 * Seconds on a night split into gap and underloaded time; [totalSec] adds them back together.
 */
data class Fill(val gapSec: Double, val underloadedSec: Double) {
    /**
     * Example: gapSec 1200.0 and underloadedSec 600.0 give totalSec 1800.0.
     */
    val totalSec: Double get() = gapSec + underloadedSec
}
