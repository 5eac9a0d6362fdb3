/*
 * Immutable data for a post request, where only the original image path and the title are
 * required. Every other field defaults to null or an empty list, including the scale and RA/Dec
 * hints and the online-solve flag.
 */
package com.taldarix.nightfront.skymap

import java.nio.file.Path

data class PostRequest(
    val original: Path,
    val title: String,
    val rig: String? = null,
    val imagingSystemId: String? = null,
    val targetId: String? = null,
    val objects: List<GalleryObject> = emptyList(),
    val captured: CaptureDates? = null,
    val integration: List<FilterIntegration> = emptyList(),
    val notes: String? = null,
    val placement: Placement? = null,
    val hintScaleArcsecPerPx: Double? = null,
    val hintRaDeg: Double? = null,
    val hintDecDeg: Double? = null,
    val solveOnlineIfAstapFails: Boolean? = null,
)
