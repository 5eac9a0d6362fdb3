package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/**
 * One night's row: the planned value beside the actual one, either side absent when its source lacks
 * the night.
 */
data class NightErrorRow(val night: LocalDate, val planned: Double?, val actual: Double?) {
    /** Planned minus actual; null unless both exist. */
    val difference: Double? get() = if (planned != null && actual != null) planned - actual else null
}
