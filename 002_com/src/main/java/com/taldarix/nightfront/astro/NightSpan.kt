package com.taldarix.nightfront.astro

/**
 * Sunset, twilight and sunrise times of one night; [dusk] and [dawn] may be null.
 */
data class NightSpan(
    val sunset: Long,
    val dusk: Long?,
    val dawn: Long?,
    val sunrise: Long,
) {
    /** From [dusk] to [dawn], or null if either is missing. */
    val night: LongRange?
        get() =
            if (dusk != null && dawn != null) {
                // Inclusive range, built only when both dusk and dawn exist.
                dusk..dawn
            } else {
                null
            }

    companion object {
        /** Seconds of margin kept around the night when judging coverage. */
        const val coverageBufferSec: Int = 600
    }
}
