/*
 * Holds one exposure row as editable text and builds it either from an ExposurePlan record or from
 * a persisted VisitExposureConfig; VisitPlanner validates, compares and converts these rows.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.PositiveGuard
import com.taldarix.nightfront.app.VisitExposureConfig

/** One editable exposure row. Text throughout, so a mid-edit value is
 * representable and only coerced at commit. */
data class VisitRowDraft(
    val filter: String,
    val exposureText: String,
    val countText: String,
    val gainText: String,
    val ditherText: String,
    val offsetText: String = "0",
    val readoutMode: Int? = null,
) {
    companion object {
        fun fromRecord(row: ExposurePlan): VisitRowDraft = VisitRowDraft(
            filter = row.filter.name,
            exposureText = row.exposureSeconds.toString(),
            countText = PositiveGuard.positiveOrOne(row.perCycle).toString(),
            gainText = row.gain.toString(),
            ditherText = row.ditherFrequency.toString(),
            offsetText = row.offset.toString(),
            readoutMode = row.readoutMode,
        )

        @JvmField
        var counter = 0

        /**
         * Missing config values become defaults: count "1", gain "0", dither "1", offset "0".
         * Filter and exposure become empty. A config with null exposureSeconds therefore reopens
         * with exposureText "", which validateVisit rejects as bad-exposure until the user fills
         * it in. differsFromConfigs also compares rows built here, so changing these defaults
         * changes what counts as edited.
         */
        fun fromConfig(config: VisitExposureConfig): VisitRowDraft = VisitRowDraft(
            filter = config.filter.orEmpty(),
            exposureText = config.exposureSeconds?.toString().orEmpty(),
            countText = config.count?.toString() ?: "1",
            gainText = config.gain?.toString() ?: "0",
            ditherText = config.ditherFrequency?.toString() ?: "1",
            offsetText = config.offset?.toString() ?: "0",
            readoutMode = config.readoutMode,
        )
    }
}
