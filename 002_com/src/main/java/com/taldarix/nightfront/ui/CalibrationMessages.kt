package com.taldarix.nightfront.ui

/** Formatting helpers for the calibration-failure messages. */
object CalibrationMessages {
    /** Header line for [count] lights that fail calibration. */
    fun calibrationFailureHeader(count: Int): String =
        if (count == 1) "1 light fails calibration — Calibrate will keep offering it:"
        else "$count lights fail calibration — Calibrate will keep offering them:"

    /**
     * Joins two parts with a spaced em dash: ("2 lights", "reject") gives "2 lights — reject".
     */
    fun withSeparator(first: String, second: String): String = "$first — $second"

    /** "…and N more". */
    fun moreSuffix(count: Int): String = "…and $count more"

    /** Reject label for [count] lights. */
    fun rejectLabel(count: Int): String =
        if (count == 1) "Reject…" else "Reject all $count…"
}
