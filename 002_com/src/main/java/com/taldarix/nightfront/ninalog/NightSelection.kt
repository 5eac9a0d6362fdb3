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

        /** Which nights the recommendations come from, or null when every requested night counts. */
        fun caption(selection: NightSelection, requested: Int, selected: Int, greyed: Boolean): String? {
            val which = when (selection) {
                is MostRecent -> "the ${selection.count} most recent nights"
                is Picked -> "${selection.nights.size} picked night${if (selection.nights.size == 1) "" else "s"}"
            }
            return when {
                selected < requested -> "From $selected of $requested nights ($which)." + if (greyed) " Pick more nights for the grayed rows." else ""
                greyed -> "From $which; pick more nights for the grayed rows."
                else -> null
            }
        }
    }
}
