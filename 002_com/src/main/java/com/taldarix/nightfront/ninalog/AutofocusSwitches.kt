package com.taldarix.nightfront.ninalog

/**
 * The autofocus switches: periodic autofocus with its interval in hours,
 * autofocus on filter change and autofocus after slew.
 */
data class AutofocusSwitches(
    val periodicEnabled: Boolean,
    val intervalHours: Double,
    val onFilterChange: Boolean,
    val afterSlew: Boolean,
)
