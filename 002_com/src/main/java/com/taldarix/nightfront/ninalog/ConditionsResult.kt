/*
 * Holds readAll's output: conditions keyed by observing night, plus counts for sidecars with
 * undated filenames.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate

data class ConditionsResult(
    val nights: Map<LocalDate, NightConditions>,
    val unnamed: ObservingConditionsUnnamed = ObservingConditionsUnnamed(),
) {
    override fun toString(): String = "ObservingConditionsRead(nights=$nights, unnamed=$unnamed)"
}
