/*
 * Serializable readings for one epoch-second moment: cloud cover percent, transparency, seeing and
 * wind in km/h.
 */
package com.taldarix.nightfront.forecast

import kotlinx.serialization.Serializable

@Serializable
data class ForecastSlot(
    val epochSec: Long,
    val cloudCoverPct: Int,
    val transparency: Int,
    val seeing: Int,
    val windSpeedKmh: Int,
    val seeingAbsent: Boolean = false,
) {
    // seeingAbsent is left out of the string form
    override fun toString(): String =
        "ForecastSlot(epochSec=$epochSec, cloudCoverPct=$cloudCoverPct, transparency=$transparency, seeing=$seeing, windSpeedKmh=$windSpeedKmh)"
}
