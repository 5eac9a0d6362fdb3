/*
 * Carries one criterion breach as a serializable value, converting field for field in both
 * directions.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CriterionBreach
import kotlinx.serialization.Serializable

/** Wire mirror of [CriterionBreach]. */
@Serializable
data class WireCriterionBreach(
    val criterion: String,
    val measured: Double?,
    val limit: Double?,
    val groupMedian: Double?,
) {
    /**
     * The nullable measured, limit and groupMedian pass through unchanged, so a missing value
     * stays null rather than becoming zero.
     */
    fun toCriterionBreach(): CriterionBreach =
        CriterionBreach(criterion = criterion, measured = measured, limit = limit, groupMedian = groupMedian)

    companion object {
        fun fromBreach(b: CriterionBreach): WireCriterionBreach = WireCriterionBreach(
            criterion = b.criterion,
            measured = b.measured,
            limit = b.limit,
            groupMedian = b.groupMedian,
        )
    }
}
