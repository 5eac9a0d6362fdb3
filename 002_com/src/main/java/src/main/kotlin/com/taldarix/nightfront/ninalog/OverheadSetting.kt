package com.taldarix.nightfront.ninalog

/**
 * A change to one of the overhead settings.
 */
sealed interface OverheadSetting {
    /**
     * Changes a single delay kind, with its value given in minutes.
     */
    data class SetMinutes(
        val setting: OverheadDelayKind,
        val minutes: Double,
    ) : OverheadSetting

    /**
     * A null interval means none was given, not zero hours.
     */
    data class SetAutofocusPeriodic(
        val enabled: Boolean,
        /** Hours between periodic runs, or null when not given. */
        val intervalHours: Double?,
    ) : OverheadSetting

    data class SetAutofocusOnFilterChange(val enabled: Boolean) : OverheadSetting

    data class SetAutofocusAfterSlew(val enabled: Boolean) : OverheadSetting
}
