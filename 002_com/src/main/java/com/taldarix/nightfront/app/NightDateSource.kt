package com.taldarix.nightfront.app

import java.time.LocalDate

/**
 * Where the night date comes from.
 */
sealed interface NightDateSource {
    /** A date given explicitly. */
    data class Explicit(val date: LocalDate) : NightDateSource

    /** The date is taken from the configuration. */
    data object FromConfig : NightDateSource

    /** The date is taken from the clock. */
    data object FromClock : NightDateSource
}
