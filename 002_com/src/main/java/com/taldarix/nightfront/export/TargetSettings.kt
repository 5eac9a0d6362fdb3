package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.Binning
import com.taldarix.nightfront.model.CameraControls
import com.taldarix.nightfront.model.Reservation
import com.taldarix.nightfront.model.TransitDarkSet
import kotlin.math.ceil

/**
 * The settings a template was built with. Every field has a default, so a
 * no-argument instance is the unset state.
 */
class TargetSettings(
    val target: TransitDarkSet? = null,
    private val fraction: Double? = null,
    val filterName: String? = null,
    val guided: Boolean? = null,
    /** Per-filter orbits, keyed by filter name. */
    val filterPlans: Map<String, ShiftedOrbit> = emptyMap(),
    val mirrored: Boolean? = null,
    /** Recorded exposure count; null when none was recorded. */
    private val count: Int? = null,
    private val dithering: Boolean = false,
    private val darkSetId: Int? = null,
    private val rigSettings: CameraControls = CameraControls.DEFAULT,
) {
    val isDithering: Boolean get() = dithering

    /**
     * This is an exact, case-sensitive match on the reserved word.
     */
    val isExoplanet: Boolean get() = filterName == "exoplanets"

    /** True for any filter name other than the reserved special words. */
    val isCustomFilter: Boolean get() = filterName != null && filterName !in SpecialFilterNames.specialFilters

    /** The target as accepted by the rig settings; null when they reject it. */
    val validTarget: TransitDarkSet?
        get() = rigSettings.tagUnsupported(target)

    /** The stored fraction when finite and in (0, 1], else 0.7. */
    fun getFraction(): Double {
        val v = fraction
        // For example, 1.5, 0.0, NaN and null all give 0.7, while 0.5 is kept.
        return if (v != null && v.isFinite() && v > 0.0 && v <= 1.0) v else 0.7
    }

    /** True when a fraction is stored and differs from the effective one. */
    val hasCustomFraction: Boolean
        get() = fraction != null && getFraction() != fraction

    /** The recorded count when positive, else null. */
    val positiveCount: Int?
        get() = count?.takeIf { it > 0 }

    val darkSetIndex: Int get() = Binning.toBinning(darkSetId)

    /**
     * Every other field, including the rig settings, is carried over unchanged.
     */
    fun withDithering(dithering: Boolean): TargetSettings =
        copyWith(target, fraction, filterName, guided, filterPlans, mirrored, count, dithering, darkSetId, rigSettings)

    /**
     * Applies the reservation's non-null overrides to these settings; returns
     * this when it has none.
     */
    fun withOverrides(c: Reservation): TargetSettings {
        // When the reservation overrides nothing, the same instance is returned and no copy is
        // made.
        if (c.darkSet == null && c.peakCeilingFraction == null &&
            c.exposureFinder == null && c.maxExposureSec == null && c.binning == null
        ) {
            return this
        }
        // maxExposureSec replaces the recorded count and binning replaces the dark-set id. Guided,
        // plans, mirroring, dithering and rig settings are kept.
        return copyWith(
            target = c.darkSet ?: target,
            fraction = c.peakCeilingFraction ?: fraction,
            filterName = c.exposureFinder ?: filterName,
            count = c.maxExposureSec ?: count,
            darkSetId = c.binning ?: darkSetId,
        )
    }

    /**
     * Only the reservation's dark set is compared; its other overrides play no part.
     */
    fun differsFromOverrides(c: Reservation): Boolean =
        differsFrom(c.darkSet)

    /**
     * Whether [darkSet], as accepted by the rig settings, differs from this
     * sheet's valid target. False when the rig rejects [darkSet]; true when
     * there is no valid target to compare against.
     */
    fun differsFrom(darkSet: TransitDarkSet?): Boolean {
        val chosen = rigSettings.tagUnsupported(darkSet) ?: return false
        val manual = validTarget ?: return true
        // A null gain or offset compares as -1, so null matches null and also matches a stored -1.
        return (chosen.gain ?: -1) != (manual.gain ?: -1) ||
            (chosen.offset ?: -1) != (manual.offset ?: -1) ||
            chosen.readoutMode != manual.readoutMode ||
            chosen.temperatureC != manual.temperatureC ||
            chosen.binningFactor != manual.binningFactor ||
            chosen.validExposures != manual.validExposures
    }

    /**
     * True when any of the given values, where present, no longer matches these
     * settings. A missing [target] never needs a reshoot; a null filter name
     * here compares as "pick".
     */
    fun needsReshoot(
        target: TransitDarkSet?,
        fraction: Double?,
        filterName: String?,
        count: Int?,
        darkSetId: Int?,
    ): Boolean {
        if (target == null) return false
        // Fraction and count are compared after the same normalisation. For example, 2.0 matches a
        // stored null (both 0.7), and count 0 matches a stored -3 (both null).
        return if (differsFrom(target)) true else
        (fraction != null && TargetSettings(fraction = fraction).getFraction() != getFraction()) ||
            (filterName != null && filterName != (this.filterName ?: "pick")) ||
            (count != null && TargetSettings(count = count).positiveCount != positiveCount) ||
            (darkSetId != null && Binning.toBinning(darkSetId) != darkSetIndex)
    }

    /**
     * The message for a target whose binning differs from the dark-set index;
     * null when there is no target or they match.
     */
    fun darkSetMismatchMessage(recorded: Boolean = false): String? {
        val dark = target ?: return null
        val transit = darkSetIndex
        // This compares the target's binning factor with the index derived from darkSetId, not
        // with the raw id.
        if (dark.binningFactor == transit) return null
        return DarkSetMessages.darkCountMismatchMessage(dark.binningFactor, transit, recorded)
    }

    private fun copyWith(
        target: TransitDarkSet? = this.target,
        fraction: Double? = this.fraction,
        filterName: String? = this.filterName,
        guided: Boolean? = this.guided,
        filterPlans: Map<String, ShiftedOrbit> = this.filterPlans,
        mirrored: Boolean? = this.mirrored,
        count: Int? = this.count,
        dithering: Boolean = this.dithering,
        darkSetId: Int? = this.darkSetId,
        rigSettings: CameraControls = this.rigSettings,
    ): TargetSettings = TargetSettings(
        target, fraction, filterName, guided, filterPlans, mirrored, count, dithering, darkSetId, rigSettings,
    )

    /**
     * For example, 12.5 minutes gives 750 seconds, while 5 minutes gives 300, which is raised to
     * 600.
     */
    companion object {
        /** The version of this type's stored form, as a flag bit. */
        const val CHANGE_MASK: Int = 1
        /**
         * Minutes to whole seconds, rounded up; non-finite or negative input
         * counts as 0, and the result is never below 600.
         */
        fun toExposureSeconds(depth: Double): Long =
            (if (depth.isFinite() && depth >= 0) ceil(depth * 60).toLong() else 0L)
                .coerceAtLeast(600L)
    }
}
