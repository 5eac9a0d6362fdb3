package com.taldarix.nightfront.ninalog

/**
 * Flat-frame counts for one filter-wheel filter: completed, interrupted and failed.
 */
data class FlatFilterCount(val filter: String, val completed: Int, val interrupted: Int, val failed: Int)
