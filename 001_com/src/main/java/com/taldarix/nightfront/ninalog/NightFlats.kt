package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/** The flats of one night, per filter, and when the last one finished. */
data class NightFlats(
    val filters: List<FlatFilterCount>,
    val lastFinished: LocalDateTime?,
) {
    /**
     * Only the filter list decides this; lastFinished may be set while the night counts as empty.
     */
    val isEmpty: Boolean get() = filters.isEmpty()
}
