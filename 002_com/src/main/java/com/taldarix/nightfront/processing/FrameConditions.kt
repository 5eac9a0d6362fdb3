package com.taldarix.nightfront.processing

import java.time.Instant

/**
 * Observing conditions read from a frame's header. Each field is null when the header
 * does not declare it or its value cannot be parsed; numeric fields are also null when
 * the value is not finite.
 */
data class FrameConditions(
    val dateAvg: Instant? = null,
    val raDeg: Double? = null,
    val decDeg: Double? = null,
    val siteLatDeg: Double? = null,
    val siteLongDeg: Double? = null,
    val centAltDeg: Double? = null,
    val airmass: Double? = null,
    val mpsas: Double? = null,
    val skyBrightness: Double? = null,
    val pedestal: Double? = null,
) {
    /**
     * True only for the all-null value.
     */
    fun isEmpty(): Boolean = this == FrameConditions()
}
