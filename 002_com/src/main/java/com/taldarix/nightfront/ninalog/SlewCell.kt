package com.taldarix.nightfront.ninalog

/** One cell of the slew matrix. */
enum class SlewCell(
    /** True for the cells that feed the pooled mean. */
    val feedsMean: Boolean,
) {
    WIDE_ROTATED(feedsMean = true),
    WIDE_SAME_ANGLE(feedsMean = true),
    NEAR_ROTATED(feedsMean = true),
    NEAR_SAME_ANGLE(feedsMean = true),
    FROM_PARK(feedsMean = true),
    /**
     * Only these last two cells are kept out of the pooled mean.
     */
    SAME_POINTING(feedsMean = false),
    MOVING_RECENTER(feedsMean = false),
}
