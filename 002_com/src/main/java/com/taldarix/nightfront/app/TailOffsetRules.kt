package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.CatalogEntry
import kotlin.math.hypot
import kotlin.math.roundToLong

/** The tailOffset rules: a comet may carry a tail offset from its nucleus,
 *  an offset beyond the footprint limit is reported rather than excluding the
 *  target, and an offset on anything else is kept but ignored and flagged. */
object TailOffsetRules {

    /** A tail offset is well-formed when it declares a positive, finite
     *  separationArcsec. A null offset fails the test. */
    fun isValidOffset(offset: TailOffsetConfig?): Boolean {
        val sep = offset?.separationArcsec ?: return false
        // NaN and infinities fail isFinite, and zero or negative separations fail the positivity
        // check.
        return sep.isFinite() && sep > 0.0
    }

    /** The offset a target plans with: honored only on a comet, and only when
     *  well-formed; null otherwise. */
    fun selectCometOffset(motion: MotionConfig?, offset: TailOffsetConfig?): TailOffsetConfig? =
        offset?.takeIf { motion?.kind == "comet" && isValidOffset(it) }

    /** The offset the catalog editor stages: the block is kept unchanged
     *  whatever the motion. */
    fun keepOffset(motion: MotionConfig?, offset: TailOffsetConfig?): TailOffsetConfig? =
        offset

    /** True for a comet-kind block that fails isValidOffset. Non-comet blocks
     *  are covered by warnNonCometOffset. */
    fun isIgnoredCometOffset(motion: MotionConfig?, offset: TailOffsetConfig?): Boolean =
        offset != null && motion?.kind == "comet" && !isValidOffset(offset)

    /** The non-comet warning line, or null when offset is absent or motion is a
     *  comet. isValidOffset is not consulted: this fires for any block on any
     *  non-comet, valid or not. */
    fun warnNonCometOffset(targetId: String, motion: MotionConfig?, offset: TailOffsetConfig?): String? =
        if (offset != null && motion?.kind != "comet")
            "$targetId carries a tailOffset but is not a comet, so it is ignored in planning; it is kept in the config."
        else null

    /** Rounds to one decimal place; non-finite values pass through. */
    fun roundToTenth(v: Double): Double =
        if (!v.isFinite()) v else (v * 10.0).roundToLong() / 10.0

    /** Position-angle normalization: an angle in [0, 360) rounds to two
     *  decimals, wrapping to 0 when rounding reaches 360; anything else passes
     *  through. */
    fun normalizeAngle(v: Double): Double {
        // Negative, NaN and 360-or-more angles are returned unrounded, for the caller to reject.
        if (v.isFinite() && v >= 0.0 && v < 360.0) {
            // Rounding to hundredths can reach 360: 359.996 becomes 360.0, which wraps to 0.0 so
            // the result stays in [0, 360).
            val rounded = (v * 100.0).roundToLong() / 100.0
            return if (rounded >= 360.0) 0.0 else rounded
        }
        return v
    }

    /** The offset separation limit in arcsec derived from the footprint:
     *  half the footprint diagonal times 3600. Null when no footprint is
     *  resolved or the result is not positive and finite. */
    fun offsetLimit(bounds: CatalogEntry.Bounds?): Double? {
        if (bounds == null || !bounds.isValid) return null
        // A 3 by 4 footprint gives 0.5 * 5 * 3600 = 9000.
        val arcsec = 0.5 * hypot(bounds.widthDeg, bounds.heightDeg) * 3600.0
        // A zero-size footprint gives 0 and an overflowing one gives infinity; both become null.
        return if (arcsec.isFinite() && arcsec > 0.0) arcsec else null
    }

    /** Whether a well-formed offset's separation lies strictly beyond
     *  offsetLimit. */
    fun exceedsLimit(offset: TailOffsetConfig?, bounds: CatalogEntry.Bounds?): Boolean {
        // A malformed offset or a missing limit yields false, never an exceedance.
        if (!isValidOffset(offset)) return false
        val limit = offsetLimit(bounds) ?: return false
        val sep = offset?.separationArcsec ?: return false
        return sep > limit
    }

    /** The per-target feasibility outcome of an offset plan. */
    enum class PlanStatus { OK, NO_OPTICS, BAD_SEPARATION, BAD_ANGLE, OVER_CAP }

    /** A plan outcome together with the separation limit it was checked
     *  against. */
    class PlanResult(val status: PlanStatus, val limitArcsec: Double?)

    /** Evaluates one target's offset plan, checking bad-separation before
     *  bad-angle. A blank or zero separation only checks that the angle, if
     *  given, is finite. */
    fun evaluatePlan(separationArcsec: Double?, angleDeg: Double?, bounds: CatalogEntry.Bounds?): PlanResult {
        val limit = offsetLimit(bounds)
        val sep = separationArcsec
        /**
         * No separation means no offset is planned, so a finite angle of 400 passes here although
         * it fails as BAD_ANGLE below.
         */
        if (sep == null || sep == 0.0) {
            if (angleDeg != null && !angleDeg.isFinite()) return PlanResult(PlanStatus.BAD_ANGLE, limit)
            return PlanResult(PlanStatus.OK, limit)
        }
        /**
         * Separation errors come before angle errors and before the optics check, so a bad
         * separation is reported even without a footprint.
         */
        if (!sep.isFinite() || sep < 0.0) return PlanResult(PlanStatus.BAD_SEPARATION, limit)
        if (angleDeg != null && (!angleDeg.isFinite() || angleDeg < 0.0 || angleDeg >= 360.0)) return PlanResult(PlanStatus.BAD_ANGLE, limit)
        // Without a resolved footprint there is no limit to check against.
        if (limit == null) return PlanResult(PlanStatus.NO_OPTICS, null)
        /**
         * Strictly greater, as in exceedsLimit: a separation equal to the limit is OK.
         */
        if (sep > limit) return PlanResult(PlanStatus.OVER_CAP, limit)
        return PlanResult(PlanStatus.OK, limit)
    }
}
