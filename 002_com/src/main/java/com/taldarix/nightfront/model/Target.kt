package com.taldarix.nightfront.model

/**
 * A user-defined combination of a DeepSkyObject and the list of filters the user wants to
 * capture on it. One DSO can have multiple Targets (variants), each with its own filter list.
 *
 * A non-null [mosaicId] means this Target is one panel of a mosaic, identified by
 * [mosaicName]. A null [mosaicId] is a single (one-off) target.
 */
data class Target(
    val dso: DeepSkyObject,
    val filters: List<FilterPlan>,
    /**
     * The name to show for this target. Defaults to the DSO's [DeepSkyObject.simbadMainId],
     * falling back to its name.
     */
    val displayName: String = dso.simbadMainId ?: dso.name,
    /**
     * Floor on the total imaging time for this target, in whole minutes.
     */
    val minimumImagingTimeMinutes: Int = 60,
    /**
     * Camera rotation angle for FOV framing, in degrees.
     */
    val rotationAngleDeg: Double = 0.0,
    /**
     * The parent mosaic this target is a panel of, or null when it's a one-off
     * single-field target.
     */
    val mosaicId: String? = null,
    /**
     * The concrete panel label for a per-panel Target. What to show when it is null is
     * resolved by [resolveLabel].
     */
    val panelLabel: String? = null,
    /**
     * The name of the mosaic this target belongs to, or null when there is none.
     */
    val mosaicName: String? = null,
    /**
     * Stable identity for this Target, distinct from [displayName]; `null` when none was assigned.
     */
    val targetId: String? = null,
) {
    /**
     * Keyed on mosaicId alone, so a Target with only mosaicName or panelLabel set still counts as
     * a single target.
     */
    val hasMosaic: Boolean
        get() = mosaicId != null
}

/** Share of [target]'s planned frames already accepted, 0 to 1; 0 when none are planned. */
fun coverageFraction(target: Target): Double {
    val planned = target.filters.sumOf { it.plannedSubframes }
    return if (planned <= 0) 0.0 else (target.filters.sumOf { it.acceptedSubframes }.toDouble() / planned).coerceIn(0.0, 1.0)
}
