package com.taldarix.nightfront.app

import com.taldarix.nightfront.export.TargetSettings
import com.taldarix.nightfront.model.Binning
import com.taldarix.nightfront.model.CameraControls

/**
 * The transit exposure settings taken from the session config: the dark set, the
 * peak ceiling fraction, the exposure finder, the maximum exposure and the binning.
 */
class ExposureSettings private constructor(
    /** The dark set stamped onto reservations. */
    val darkSet: TransitDarkSetConfig,
    /** Peak ceiling fraction, defaulted through [TargetSettings.fractionOrDefault]. */
    val peakCeilingFraction: Double,
    /** The exposure finder; "pick" when unset. */
    val exposureFinder: String,
    /** The maximum exposure in seconds; 0 when unset. */
    val maxExposureSec: Int,
    /** Binning factor. */
    val binning: Int,
) {
    /** Copy these settings onto [config]. */
    fun applyTo(config: ReservationConfig): ReservationConfig = config.copy(
        darkSet = darkSet,
        peakCeilingFraction = peakCeilingFraction,
        exposureFinder = exposureFinder,
        maxExposureSec = maxExposureSec,
        binning = binning,
    )

    /**
     * Null settings still let a reservation take defaultFilter, but leave darkSet null.
     */
    companion object {
        /** The default binning of a transit dark set. */
        const val defaultBinning = TransitDarkSetConfig.DEFAULT_BINNING

        /**
         * Fill the reservation fields that are not set from [settings]. Only transit
         * reservations without a dark set whose window end parses and lies after
         * [afterEpochSecond] are touched; each field is filled only when null, and a
         * missing filter takes [defaultFilter]. Returns [reservations] itself when
         * nothing changed.
         */
        fun applyToReservations(
            reservations: List<ReservationConfig>?,
            settings: ExposureSettings?,
            defaultFilter: String?,
            afterEpochSecond: Long,
        ): List<ReservationConfig>? {
            // Null and empty inputs are returned as they are.
            if (reservations.isNullOrEmpty()) return reservations
            var changed = false
            val updated =
                reservations.map { config ->
                    if (config.kind == "transit" && config.darkSet == null) {
                        // A missing or unparseable window end leaves the reservation unchanged. An
                        // end equal to afterEpochSecond is also skipped, since it must lie
                        // strictly after it.
                        val windowEndUtc = config.windowEndUtc?.let(::parseEpochSecond)
                        if (windowEndUtc == null || windowEndUtc <= afterEpochSecond) {
                            config
                        } else {
                            // darkSet is replaced outright, because the branch only runs when it
                            // is null. It stays null when settings is null.
                            val defaultDarkSet = settings?.darkSet
                            val updatedPeak = config.peakCeilingFraction ?: settings?.peakCeilingFraction
                            val updatedFinder = config.exposureFinder ?: settings?.exposureFinder
                            val updatedMaxExposure = config.maxExposureSec ?: settings?.maxExposureSec
                            val updatedBinning = config.binning ?: settings?.binning
                            val updatedFilter = config.filter ?: defaultFilter
                            val updatesConfig =
                                config.copy(
                                    filter = updatedFilter,
                                    darkSet = defaultDarkSet,
                                    peakCeilingFraction = updatedPeak,
                                    exposureFinder = updatedFinder,
                                    maxExposureSec = updatedMaxExposure,
                                    binning = updatedBinning,
                                )
                            // Data class equality. When nothing differs, the original instance is
                            // kept.
                            if (updatesConfig == config) {
                                config
                            } else {
                                changed = true
                                updatesConfig
                            }
                        }
                    } else {
                        config
                    }
                }
            // Returning the input list itself when nothing changed lets callers detect "no change"
            // by identity.
            return if (changed) updated else reservations
        }

        /**
         * Build the settings from the session config, or null when there is no dark set
         * or the camera model reports a problem with it.
         */
        fun createFrom(config: SessionConfig): ExposureSettings? =
            create(
                config.transitDarkSet,
                config.transitPeakCeilingFraction,
                config.transitExposureFinder,
                config.transitMaxExposureSec,
                config.transitBinning,
                CameraControls.fromTokens(config.cameraLacks),
            )

        /**
         * Build the settings from the session's values, or null when there is no dark set
         * or the camera model reports a problem with it.
         */
        fun create(
            config: TransitDarkSetConfig?,
            peakCeilingFraction: Double?,
            exposureFinder: String?,
            count: Int?,
            binning: Int?,
            cameraModel: CameraControls,
        ): ExposureSettings? {
            // Without a dark set there is nothing to build.
            if (config == null) return null
            // Any problem the camera model reports for the tagged dark set rejects the whole
            // settings.
            val tagged = cameraModel.tagUnsupported(buildDarkSet(config))
            if (
                tagged?.describeProblems() != null
            ) return null
            // Defaults: finder "pick", and max exposure 0 when positiveCount yields null.
            return ExposureSettings(
                darkSet = config,
                peakCeilingFraction = TargetSettings(fraction = peakCeilingFraction).getFraction(),
                exposureFinder = exposureFinder ?: "pick",
                maxExposureSec = TargetSettings(count = count).positiveCount ?: 0,
                binning = Binning.toBinning(binning),
            )
        }
    }
}
