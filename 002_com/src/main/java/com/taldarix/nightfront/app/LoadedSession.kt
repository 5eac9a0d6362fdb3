/*
 * Holds one fully loaded imaging session together with its forecast provider, genetic-algorithm
 * tuning values, filters, site plan, overfill and moving-target data, export settings and camera
 * controls. A companion constant combines flags from several of these types into one mask.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.export.ExportSettings
import com.taldarix.nightfront.export.TargetSettings
import com.taldarix.nightfront.forecast.ForecastProvider
import com.taldarix.nightfront.model.CameraControls
import com.taldarix.nightfront.model.FilterDefinition
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.MotionEntry
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TargetWindow

/**
 * As a data class, equality, hashing and copy cover all twenty properties; only horizonSource and
 * overfillTargets may be null.
 */
data class LoadedSession(
    val session: ImagingSession,
    val forecastProvider: ForecastProvider,
    val gaGenerations: Int,
    val gaPopulationSize: Int,
    val gaMutationProbability: Double,
    val gaCrossoverProbability: Double,
    val forecastSource: String,
    val filterDefinitions: List<FilterDefinition>,
    val nightsRequested: Int,
    val horizonSource: String?,
    val site: com.taldarix.nightfront.app.ObservingPlan,
    val overfillTargets: List<Target>?,
    val overfillMotions: List<MotionEntry>,
    val overfillWindows: List<TargetWindow>,
    val overfillMovingNotes: List<String>,
    val movingTargetNotes: List<String>,
    val transitExport: TargetSettings,
    val movingExport: ExportSettings,
    val cameraControls: CameraControls,
    val tonightLedgerTargets: Set<String>,
) {
    companion object {
        /** Union of the capability masks of the types a loaded session is built from. */
        @JvmField
        val requiredCapabilities: Int =
            CameraControls.sharedCount or
                /**
                 * Bitwise or keeps every bit set in any operand, so 0b0101 or 0b0011 gives 0b0111,
                 * whatever the order.
                 */
                com.taldarix.nightfront.export.ExportSettings.DEFAULT_SIZE or
                com.taldarix.nightfront.export.TargetSettings.CHANGE_MASK or
                ObservingPlan.FLAGS or
                com.taldarix.nightfront.model.ImagingSession.MAX_SLOTS
    }
}
