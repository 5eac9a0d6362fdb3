package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.ui.ConflictInfo
import com.taldarix.nightfront.ui.MosaicPlan

/**
 * A pending framing request for a tab: either a single frame or a mosaic.
 */
internal sealed interface FramingRequest {
    /**
     * Both variants carry tabId, so a request can be routed to its tab without checking its kind.
     */
    val tabId: String

    data class SingleFramingRequest(
        override val tabId: String,
        val pending: ConflictInfo,
        val tailOffset: OffsetPlan? = null,
    ) : FramingRequest

    data class MosaicFramingRequest(
        override val tabId: String,
        val proposal: MosaicPlan,
        val raDeg: Double,
        val decDeg: Double,
        val paDeg: Double,
    ) : FramingRequest
}
