package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * The night's flats per filter and when they last finished.
 */
data class NightFlats(val filters: List<FlatFilterCount>, val lastFinished: LocalDateTime?) {
    /**
     * True for an empty list even when lastFinished is set.
     */
    val hasNoFilters: Boolean get() = filters.isEmpty()
}
