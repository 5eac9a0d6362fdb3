/*
 * Carries one serializable transit-candidate record, with target position, predicted event and
 * window times kept as unparsed strings, an observability verdict with an optional reason, and the
 * ephemeris values behind the prediction.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * When decoding, the nullable properties that default to null may be absent from the input, while
 * every property without a default must be present or decoding fails.
 */
@Serializable
data class TransitsCandidateRow(
    val planetName: String,
    val hostName: String? = null,
    val raDeg: Double,
    val decDeg: Double,
    val hostVMag: Double? = null,
    val depthMmag: Double? = null,
    val durationMinutes: Double,
    val exoClockPriority: String? = null,
    val predictedIngressUtc: String,
    val predictedMidUtc: String,
    val predictedEgressUtc: String,
    val windowStartUtc: String,
    val windowEndUtc: String,
    val uncertaintyMinutes: Double? = null,
    val maxAltitudeDeg: Double,
    val observableFraction: Double,
    val feasible: Boolean,
    val reasonId: String? = null,
    val reason: String? = null,
    val ephemerisSource: String,
    val ephemerisDate: String,
    val epoch: Long,
    val t0BjdTdb: Double,
    val periodDays: Double,
)
