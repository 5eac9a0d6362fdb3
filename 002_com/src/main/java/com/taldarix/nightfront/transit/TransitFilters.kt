package com.taldarix.nightfront.transit

/**
 * Event-filter toggles: [airmass] switches the airmass limit on, [meridian] the meridian check.
 */
data class TransitFilters(
    val airmass: Boolean = true,
    val meridian: Boolean = true,
) {
    /** Airmass limit: 2.0 with the airmass filter on, the permissive 100.0 with it off. */
    val maxAirmass: Double get() = if (airmass) 2.0 else 100.0

    /** `null` with the airmass filter on, 100.0 with it off. */
    val maxAirmassOrNull: Double? get() = if (airmass) null else 100.0

    /**
     * True when the meridian toggle is off.
     */
    val isMeridianExcluded: Boolean
        get() = !meridian

    /**
     * Null toggles fall back to on, matching the constructor defaults.
     */
    companion object {
        /** Builds the filters from optional toggles; an absent toggle is on. */
        fun of(airmass: Boolean?, meridian: Boolean?): TransitFilters = TransitFilters(
            airmass = airmass ?: true,
            meridian = meridian ?: true,
        )
    }
}
