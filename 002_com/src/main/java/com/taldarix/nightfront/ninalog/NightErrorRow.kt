/*
 * Pairs a night's planned and actual values and derives their difference as the error.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/** Per-night plan error. */
data class NightErrorRow(val night: LocalDate, val planned: Double?, val actual: Double?, val weatherHold: Boolean?) {
    /**
     * Null if either value is missing; planned 6.0 and actual 4.5 gives 1.5.
     */
    val error: Double? get() = if (planned != null && actual != null) planned - actual else null
}
