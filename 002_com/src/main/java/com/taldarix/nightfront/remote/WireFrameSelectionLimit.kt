/*
 * Serializable counterpart of FrameSelectionLimit that converts both ways, copying filter and
 * pixelSource as they are and handing the nested criteria to WireFrameSelectionCriteria's
 * converters.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.FrameSelectionLimit
import kotlinx.serialization.Serializable

@Serializable
data class WireFrameSelectionLimit(
    val filter: String,
    val pixelSource: String,
    val criteria: WireFrameSelectionCriteria,
) {
    fun toFrameSelectionLimit(): FrameSelectionLimit = FrameSelectionLimit(
        filter,
        pixelSource,
        criteria.toFrameSelectionCriteria(),
    )

    companion object {
        // filter and pixelSource are both Strings passed by position, so swapping them would
        // compile unnoticed.
        fun fromFrameSelectionLimit(limit: FrameSelectionLimit): WireFrameSelectionLimit = WireFrameSelectionLimit(
            limit.filter,
            limit.pixelSource,
            WireFrameSelectionCriteria.fromFrameSelectionCriteria(limit.criteria),
        )
    }
}
