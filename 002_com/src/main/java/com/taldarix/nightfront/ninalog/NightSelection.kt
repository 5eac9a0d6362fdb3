package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/**
 * Which nights a morning report covers.
 */
sealed interface NightSelection {

    /** The N most recent nights. */
    data class MostRecent(val count: Int) : NightSelection

    /** An explicit picked set of nights. */
    data class Picked(val nights: Set<LocalDate>) : NightSelection

    /**
     * Shared instance; MostRecent is a data class, so it equals any other MostRecent(7).
     */
    companion object {
        /** The default selection: the 7 most recent nights. */
        val default: NightSelection = MostRecent(7)
    }
}
