package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.model.SkyPosition
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

// Start-pose resolution for guided placement, plus the plate-scale conversions between an
// entry's original and delivered pixels.

object StartPoseResolver {
    /**
     * Converts a plate scale measured on the original image to the delivered pixels. The factor is
     * sqrt(width ratio × height ratio) of original to delivered size, so an entry without an
     * original link passes through unchanged.
     */
    fun scaleFor(learnedDeg: Double, entry: GalleryEntry): Double {
        val o = entry.original
        val ow = o?.width ?: entry.width
        val oh = o?.height ?: entry.height
        // For example, an original of 4000×3000 delivered at 2000×1500 gives sqrt(2 × 2) = 2, so
        // 1.0 arcsec/px becomes 2.0 arcsec/px.
        return learnedDeg * sqrt((ow.toDouble() / entry.width) * (oh.toDouble() / entry.height))
    }
    /** The inverse of [scaleFor]. */
    fun unscale(arcsec: Double, entry: GalleryEntry): Double = arcsec / scaleFor(1.0, entry)

    /**
     * Resolve the start pose, in order of trust:
     *   1. a solved master's WCS (its scale recomputed for the delivered pixels) → 2. the saved
     *   placement → 3. the linked frame → 4. the posted center hints → 5. the first object with a
     *   valid position → 6. the view center.
     *
     * Outside the first two steps the scale comes from the posted scale hint, else the linked rig
     * scale, else a default derived from [fovDeg].
     */
    fun resolveStartPose(
        entry: GalleryEntry,
        linked: LinkedFrame?,
        wcs: TanWcs?,
        viewCenter: SkyPosition,
        fovDeg: Double,
    ): GuidedStartPose {
        val hasIdentity = entry.imagingSystemId != null || entry.targetId != null
        // A hint that is null, zero, negative, NaN or infinite counts as absent.
        val hint = entry.hintScaleArcsecPerPx.takeIf { it != null && it > 0 && it.isFinite() }
        if (wcs != null) {
            // When the master's WCS yields no pose, resolution falls through to the saved
            // placement. A master pose always locks the scale.
            PlacementPose.fromWcs(wcs)?.let {
                return GuidedStartPose(
                    it.copy(scaleArcsecPerPx = scaleFor(wcs.scaleArcsecPerPx, entry)),
                    true, "master", null,
                )
            }
        }
        entry.placement?.let { p ->
            PlacementPose.fromWcs(p.wcs)?.let {
                // The saved pose keeps its own scale, which is locked only for an entry with an
                // imaging system or target.
                return GuidedStartPose(it, hasIdentity, "existing", null)
            }
        }
        // The scale axis: the posted scale outranks the linked rig scale.
        val rigScale = linked?.rigScaleArcsecPerPx?.takeIf { it > 0 && it.isFinite() }
        val fitDeg = hint ?: rigScale
        val baseScale = fitDeg?.let { scaleFor(it, entry) } ?: defaultScale(entry, fovDeg)
        val plate = GuidedStartScale(
            source = when { hint != null -> "posting"; rigScale != null -> "rig"; else -> "fitted" },
            arcsecPerPx = fitDeg ?: unscale(baseScale, entry),
            rigArcsecPerPx = rigScale,
            postingArcsecPerPx = hint,
        )
        // A linked frame locks the scale when it reports a rig scale or a scale was posted;
        // otherwise a posted scale locks it only for an entry with an imaging system or target.
        val scaleLocked = if (linked != null) {
            // This checks only that a rig scale is reported, not that it passed the filter applied
            // to rigScale.
            linked.rigScaleArcsecPerPx != null || hint != null
        } else {
            hasIdentity && hint != null
        }
        if (linked != null) {
            // The linked scope's pointing outranks every image-side guess.
            val rotNorm = linked.rotationDeg.mod(360.0)
            return GuidedStartPose(
                PlacementPose(linked.raDeg, linked.decDeg, rotNorm, baseScale),
                scaleLocked, "linked", plate,
            )
        }
        // The posted center supplies no rotation, so it starts at zero.
        val hRa = entry.hintRaDeg
        val hDec = entry.hintDecDeg
        if (hRa != null && hDec != null && hRa.isFinite() && hDec.isFinite() && abs(hDec) <= 90.0) {
            return GuidedStartPose(PlacementPose(hRa, hDec, 0.0, baseScale), scaleLocked, "hints", plate)
        }
        // An object-centered picture aims at its first object with a valid position.
        entry.objects.firstOrNull {
            it.raDeg.isFinite() && it.decDeg.isFinite() && abs(it.decDeg) <= 90.0
        }?.let {
            return GuidedStartPose(PlacementPose(it.raDeg, it.decDeg, 0.0, baseScale), scaleLocked, "object", plate)
        }
        // The fallback: the current view center.
        return GuidedStartPose(PlacementPose(viewCenter.raDeg, viewCenter.decDeg, 0.0, baseScale), scaleLocked, "view", plate)
    }

    /** Half the field of view (2° when unusable) spread over the longer image side, in arcsec/px. */
    private fun defaultScale(entry: GalleryEntry, fovDeg: Double): Double {
        val scale = if (fovDeg.isFinite() && fovDeg > 0.0) fovDeg else 2.0
        // For example, a 60° field over a 1800×1200 image gives 60 × 0.5 × 3600 / 1800 = 60
        // arcsec/px.
        return scale * 0.5 * 3600.0 / max(entry.width, entry.height).toDouble()
    }

    /** The mean view direction (a unit-sphere average, re-normalized) for a nominal frame center. */
    fun meanDirection(dirs: List<SkyPosition>): SkyPosition? {
        if (dirs.isEmpty()) return null
        var sx = 0.0; var sy = 0.0; var sz = 0.0
        for (d in dirs) {
            val v = TangentPlane.toVector(d.raDeg, d.decDeg)
            sx += v[0]; sy += v[1]; sz += v[2]
        }
        val n = sqrt(sx * sx + sy * sy + sz * sz)
        // The negated test also catches NaN. When the directions cancel, as two antipodal points
        // do, the first direction is returned.
        if (!(n > 1e-12)) return dirs.first()
        val vec = doubleArrayOf(sx / n, sy / n, sz / n)
        return TangentPlane.toEquatorial(vec[0], vec[1], vec[2])
    }
}
