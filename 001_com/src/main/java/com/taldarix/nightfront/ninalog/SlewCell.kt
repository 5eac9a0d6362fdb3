package com.taldarix.nightfront.ninalog

/** One condition cell of the slew grid, with the share of the charge cycle it stands for. */
enum class SlewCell(val chargeFraction: Double) {
    /**
     * Fractions run 0.0 to 1.0; SAME_POINTING charges nothing.
     */
    WIDE_ROTATED(1.0),
    WIDE_SAME_ANGLE(0.5),
    NEAR_ROTATED(0.5),
    NEAR_SAME_ANGLE(0.25),
    FROM_PARK(1.0),
    SAME_POINTING(0.0),
}
