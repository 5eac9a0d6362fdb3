package com.taldarix.nightfront.app

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Reservation configuration. Every field is optional. Nullable fields are written only
// when they hold a value.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ReservationConfig(
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val id: String? = null,
    // Defaults to "transit" when absent.
    val kind: String = "transit",
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val targetId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val windowStartUtc: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val windowEndUtc: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val planetName: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val predictedIngressUtc: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val predictedMidUtc: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val predictedEgressUtc: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val ephemerisSource: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val ephemerisDate: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val ephemerisUncertaintySec: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val baselineMinutes: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val filter: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val exposureSeconds: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val maxAirmass: Double? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val allowsMeridianFlip: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val note: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val defocusSteps: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val comparisons: TransitComparisonsConfig? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val darkSet: TransitDarkSetConfig? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val peakCeilingFraction: Double? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val exposureFinder: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val maxExposureSec: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val binning: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val siteId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val exposures: List<VisitExposureConfig>? = null,
)
