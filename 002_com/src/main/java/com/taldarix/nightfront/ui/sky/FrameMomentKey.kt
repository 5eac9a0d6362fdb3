/*
 * Bundles every input to a framing-moment search so FrameSession can compare requests by value;
 * data-class equality covers all seven fields, including tabId.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.ui.AnalysisState
import java.time.LocalDate

/** Inputs that determine the searched framing moment. */
internal data class FrameMomentKey(
    val tabId: String,
    val framing: FramingAnchor,
    val location: com.taldarix.nightfront.model.Location,
    val twilightType: com.taldarix.nightfront.model.TwilightType,
    val minAltitudeDeg: Double,
    val horizon: com.taldarix.nightfront.model.HorizonProfile?,
    val fromDate: LocalDate,
) {
    companion object {
        /**
         * Reads location, twilight, minimum altitude and horizon from the given AnalysisState; the
         * other three fields come from the arguments.
         */
        fun create(
            tabId: String,
            framing: FramingAnchor,
            model: AnalysisState,
            fromDate: LocalDate,
        ) = FrameMomentKey(
            tabId, framing, model.location, model.twilight,
            model.minAltitudeDeg, model.horizon, fromDate,
        )
    }
}
