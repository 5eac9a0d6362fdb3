package com.taldarix.nightfront.skymap

/**
 * A row resolved into everything it carries.
 *
 * @property targetId the resolved target id, `null` when there is none.
 */
data class PostRowPlan(
    val title: String, val objectName: String?,
    val rig: String?, val imagingSystemId: String?, val targetId: String?,
    val integration: List<FilterIntegration>,
    val scale: ScaleResolution,
    val headerPosition: Pair<Double, Double>?,
    /** Whether the row's position fields were typed. */
    val positionTyped: Boolean,
    val captured: CaptureDates?,
    val willPlaceBy: WcsStatus,
    val problems: List<String>,
) {
    /**
     * A row is plannable only when it has no problems and a non-blank title.
     */
    val isPlannable: Boolean get() = problems.isEmpty() && title.isNotBlank()
    /**
     * Any status other than OWN_WCS counts as external.
     */
    val usesExternalWcs: Boolean get() = willPlaceBy != WcsStatus.OWN_WCS
}
