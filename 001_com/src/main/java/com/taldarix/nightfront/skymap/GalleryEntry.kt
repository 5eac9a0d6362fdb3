package com.taldarix.nightfront.skymap

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * One gallery entry. [extras] holds JSON fields this build does not model; it is left out of the
 * generated serializer and starts empty when an entry is decoded.
 */
@Suppress("UNUSED")
@Serializable
data class GalleryEntry(
    val id: String,
    val title: String,
    val width: Int,
    val height: Int,
    val original: OriginalLink? = null,
    val rig: String? = null,
    val imagingSystemId: String? = null,
    val targetId: String? = null,
    val objects: List<GalleryObject> = emptyList(),
    val captured: CaptureDates? = null,
    val integration: List<FilterIntegration> = emptyList(),
    val notes: String? = null,
    val postedAtUtc: String? = null,
    val placement: Placement? = null,
    val hintScaleArcsecPerPx: Double? = null,
    val hintRaDeg: Double? = null,
    val hintDecDeg: Double? = null,
    val solveOnlineIfAstapFails: Boolean? = null,
    @Transient val extras: Map<String, JsonElement> = emptyMap(),
) {
    // An entry without a placement counts as unplaced.
    val isUnplaced: Boolean get() = placement == null

    /**
     * Describes the first non-finite value found in the entry, or returns null when every checked
     * value is finite.
     */
    fun findNonFiniteProblem(): String? {
        // The return inside this inline lambda exits findNonFiniteProblem itself, so only the
        // first problem is reported, checked in this order: objects, integration, hints, wcs,
        // residual, score.
        objects.forEachIndexed { i, o ->
            if (!o.raDeg.isFinite()) {
                // A NaN raDeg at index 2 gives "objects[2].raDeg is not finite (NaN)".
                return "objects[$i].raDeg is not finite (${o.raDeg})"
            }
            if (!o.decDeg.isFinite()) {
                return "objects[$i].decDeg is not finite (${o.decDeg})"
            }
        }
        integration.forEachIndexed { i, f ->
            if (!f.seconds.isFinite()) {
                return "integration[$i].seconds is not finite (${f.seconds})"
            }
        }
        // A null hint passes, because null == false is false; only a hint that is present and NaN
        // or infinite is reported.
        if (hintScaleArcsecPerPx?.isFinite() == false) {
            return "hintScaleArcsecPerPx is not finite ($hintScaleArcsecPerPx)"
        }
        if (hintRaDeg?.isFinite() == false) {
            return "hintRaDeg is not finite ($hintRaDeg)"
        }
        if (hintDecDeg?.isFinite() == false) {
            return "hintDecDeg is not finite ($hintDecDeg)"
        }
        // A missing placement or WCS skips this check.
        placement?.wcs?.let { w ->
            val vs = listOf(
        w.crval1,
        w.crval2,
        w.crpix1,
        w.crpix2,
        w.cd11,
        w.cd12,
        w.cd21,
        w.cd22,
        )
            // The message names neither which of the eight WCS values failed nor its value.
            if (vs.any { !it.isFinite() }) {
                return "placement.wcs has a non-finite value"
            }
        }
        placement?.pinResidualArcsec?.let { r ->
            if (!r.isFinite()) {
                return "placement.pinResidualArcsec is not finite ($r)"
            }
        }
        placement?.snapScore?.let { s ->
            if (!s.isFinite()) {
                return "placement.snapScore is not finite ($s)"
            }
        }
        // Empty lists and absent optional values also reach this point.
        return null
    }
}
