package com.taldarix.nightfront.ninalog

/** Where the measured altitudes stood against the configured floors. */
data class AltitudeReport(
    /** One group per site whose floor was tested. */
    val sites: List<AltitudeSiteGroup>,
    /** Roll-up over the instances whose site had a floor set. */
    val counts: ScoreCalculator.Counts,
    /** Instances a site placed, for the rate denominator. */
    val placed: Int,
    /** Of [placed], how many carried a measured altitude. */
    val measured: Int,
    /** Instances left unchecked because their site has no floor set. */
    val unsafeUnchecked: Int,
)
