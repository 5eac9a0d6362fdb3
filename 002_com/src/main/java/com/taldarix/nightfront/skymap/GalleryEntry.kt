package com.taldarix.nightfront.skymap

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * One gallery image entry and its metadata.
 *
 * `id`, `title`, `width` and `height` are required; every other field is
 * optional and defaults to `null` or an empty collection.
 */
@Serializable
data class GalleryEntry(
    /** Entry identifier. Required. */
    val id: String,

    /** Human-readable title. Required. */
    val title: String,

    /** Image width in pixels. Required. */
    val width: Int,

    /** Image height in pixels. Required. */
    val height: Int,

    /** Link to the original file — see `OriginalLink`. */
    val original: OriginalLink? = null,

    /** Archived copy of the original — see `ArchivedOriginal`. */
    val archived: ArchivedOriginal? = null,

    /** Free-form rig description. */
    val rig: String? = null,

    /** Selected imaging system. */
    val imagingSystemId: String? = null,

    /** Selected target. */
    val targetId: String? = null,

    /** Objects in this image, each with RA/Dec. */
    val objects: List<GalleryObject> = emptyList(),

    /** Capture dates. */
    val captured: CaptureDates? = null,

    /** Per-filter integration breakdown. */
    val integration: List<FilterIntegration> = emptyList(),

    /** Free-form notes. */
    val notes: String? = null,

    /** Posting time as a UTC string. */
    val postedAtUtc: String? = null,

    /** Where this image sits on the sky. `null` = unplaced. */
    val placement: Placement? = null,

    /** Optional plate-solve hints: image scale and approximate pointing. */
    val hintScaleArcsecPerPx: Double? = null,
    val hintRaDeg: Double? = null,
    val hintDecDeg: Double? = null,

    /** Whether to fall back to an online plate solve if ASTAP fails. */
    val solveOnlineIfAstapFails: Boolean? = null,

    /**
     * Additional JSON properties. Not serialized; always empty after
     * deserialization.
     */
    @Transient
    val extras: Map<String, JsonElement> = emptyMap(),
) {
    /** `true` if this entry has no sky placement. */
    val isUnplaced: Boolean get() = placement == null

    /**
     * Returns a message naming the first numeric field that is non-finite
     * (`Infinity` / `NaN`), or `null` if all numbers are finite.
     */
    fun validateNumbers(): String? {
        // The return inside forEachIndexed leaves validateNumbers itself, because forEachIndexed
        // is inline. The first bad value ends the scan, so the order of these checks decides which
        // field gets reported.
        objects.forEachIndexed { i, o ->
            if (!o.raDeg.isFinite()) return "objects[${i}].raDeg is not finite (${o.raDeg})"
            // Index i is zero-based, so a bad Dec on the third object reads "objects[2].decDeg".
            if (!o.decDeg.isFinite()) return "objects[${i}].decDeg is not finite (${o.decDeg})"
        }
        integration.forEachIndexed { i, f ->
            if (!f.seconds.isFinite()) return "integration[${i}].seconds is not finite (${f.seconds})"
        }
        // A missing hint is valid; only a present value that is NaN or infinite fails.
        hintScaleArcsecPerPx?.let { if (!it.isFinite()) return "hintScaleArcsecPerPx is not finite ($it)" }
        hintRaDeg?.let { if (!it.isFinite()) return "hintRaDeg is not finite ($it)" }
        hintDecDeg?.let { if (!it.isFinite()) return "hintDecDeg is not finite ($it)" }
        placement?.wcs?.let { w ->
            val values = listOf(w.crval1, w.crval2, w.crpix1, w.crpix2, w.cd11, w.cd12, w.cd21, w.cd22)
            // All eight WCS numbers share one message, so it does not say which one failed.
            if (values.any { !it.isFinite() }) return "placement.wcs has a non-finite value"
        }
        placement?.pinResidualArcsec?.let { if (!it.isFinite()) return "placement.pinResidualArcsec is not finite ($it)" }
        placement?.snapScore?.let { if (!it.isFinite()) return "placement.snapScore is not finite ($it)" }
        // Empty lists and a missing placement also reach here, so an entry with no numbers passes.
        return null
    }
}
