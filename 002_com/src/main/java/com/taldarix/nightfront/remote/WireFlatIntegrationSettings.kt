/*
 * Carries flat-integration tuning across the serialization boundary as a plain serializable data
 * class, converting it to and from the engine's settings type. Engine settings go through
 * fromFlatIntegrationSettings before encoding, and decoded instances become engine settings
 * through toFlatIntegrationSettings. Both directions copy the same thirteen values by name. Adding
 * a parameter therefore means changing the constructor and both conversions together.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.FlatIntegrationSettings
import kotlinx.serialization.Serializable

/**
 * Flat-integrator tuning that mirrors [com.taldarix.nightfront.processing.FlatIntegrationSettings]
 * for the wire.
 */
@Serializable
data class WireFlatIntegrationSettings(
    /** Rejection method name. */
    val rejection: String,
    val percentileLow: Double,
    val percentileHigh: Double,
    val sigmaLow: Double,
    val sigmaHigh: Double,
    val linearFitLow: Double,
    val linearFitHigh: Double,
    val esdOutliers: Double,
    val esdSignificance: Double,
    val rcrLimit: Double,
    val largeScaleRejection: Boolean,
    val largeScaleLayers: Int,
    val largeScaleGrowth: Int,
) {
    /** Convert to the engine settings. */
    fun toFlatIntegrationSettings(): FlatIntegrationSettings {
        // Each value is copied across unchanged, using named arguments. Nothing here checks
        // ranges, clamps values or parses the rejection name. So sigmaLow = 4.0 reaches the engine
        // as 4.0, and any rejection string passes through as it is.
        return FlatIntegrationSettings(
            rejection = rejection,
            percentileLow = percentileLow,
            percentileHigh = percentileHigh,
            sigmaLow = sigmaLow,
            sigmaHigh = sigmaHigh,
            linearFitLow = linearFitLow,
            linearFitHigh = linearFitHigh,
            esdOutliers = esdOutliers,
            esdSignificance = esdSignificance,
            rcrLimit = rcrLimit,
            largeScaleRejection = largeScaleRejection,
            largeScaleLayers = largeScaleLayers,
            largeScaleGrowth = largeScaleGrowth,
        )
    }

    /**
     * This factory runs in the opposite direction and reads the same thirteen properties the
     * method above writes. Converting engine settings out and back therefore builds the engine
     * object from identical values.
     */
    companion object {
        /** Mirror an engine [FlatIntegrationSettings] for emission on the wire. */
        fun fromFlatIntegrationSettings(settings: FlatIntegrationSettings): WireFlatIntegrationSettings =
            WireFlatIntegrationSettings(
                rejection = settings.rejection,
                percentileLow = settings.percentileLow,
                percentileHigh = settings.percentileHigh,
                sigmaLow = settings.sigmaLow,
                sigmaHigh = settings.sigmaHigh,
                linearFitLow = settings.linearFitLow,
                linearFitHigh = settings.linearFitHigh,
                esdOutliers = settings.esdOutliers,
                esdSignificance = settings.esdSignificance,
                rcrLimit = settings.rcrLimit,
                largeScaleRejection = settings.largeScaleRejection,
                largeScaleLayers = settings.largeScaleLayers,
                largeScaleGrowth = settings.largeScaleGrowth,
            )
    }
}
