package com.taldarix.nightfront.model

/**
 * Imaging target: a [CopyStatus] with its resolved filter plans and a
 * display name.
 *
 * [displayName] defaults to [CopyStatus.preferredName], else
 * [CopyStatus.defaultName].
 *
 * @property dso source static state.
 * @property filters resolved filter plans.
 * @property minimumImagingTimeMinutes minimum imaging time; defaults to 60 minutes.
 * @property rotationAngleDeg target rotation angle in degrees.
 * @property mosaicId id of the mosaic this target is a panel of, or null for
 *   non-mosaic targets.
 * @property panelLabel per-panel label, or null for non-mosaic targets.
 * @property mosaicName name of the parent mosaic, or null for non-mosaic targets.
 * @property targetId target identifier, or null.
 */
data class Target(
    val dso: CopyStatus,
    val filters: List<FilterPlan>,
    val displayName: String = dso.preferredName() ?: dso.defaultName(),
    val minimumImagingTimeMinutes: Int = 60,
    val rotationAngleDeg: Double = 0.0,
    val mosaicId: String? = null,
    val panelLabel: String? = null,
    val mosaicName: String? = null,
    val targetId: String? = null,
) {
    /**
     * Depends on mosaicId alone: a panelLabel or mosaicName without an id is still non-mosaic.
     * displayName is fixed at construction, so copy with a new dso keeps the old name.
     */
    val hasMosaic: Boolean get() = mosaicId != null
}
