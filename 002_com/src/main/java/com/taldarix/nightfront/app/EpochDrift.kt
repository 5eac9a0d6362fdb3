package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.OffsetMode
import kotlin.math.abs
import kotlin.math.max

/**
 * How far a moving target's two-body position drifts from the truth as a
 * night lies farther from its elements' epoch, and what that drift means
 * for a field of view.
 */
object EpochDrift {
    /** The days from the epoch within which the elements are held to place the target. */
    const val HOLD_DAYS = 180.0

    /** Drift at one AU: a base error and a growth per day from the epoch, in arcseconds. */
    private const val BASE_ARCSEC = 2.0
    private const val ARCSEC_PER_DAY = 1.5

    /** Elements not refreshed in this session may already be older than they look. */
    private const val STALE_FACTOR = 2.0

    fun isWithinHoldDays(days: Double): Boolean = days.isFinite() && abs(days) <= HOLD_DAYS

    /**
     * The position uncertainty in arcseconds, or null when the elements no
     * longer hold; a nearer body ([deltaAu]) shows the same drift as a
     * larger angle, and an unknown distance counts as one AU.
     */
    fun uncertaintyArcsec(days: Double, stale: Boolean, deltaAu: Double?): Double? {
        if (!isWithinHoldDays(days)) return null
        val distance = deltaAu?.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
        val drift = (BASE_ARCSEC + ARCSEC_PER_DAY * abs(days)) * if (stale) STALE_FACTOR else 1.0
        return drift / max(distance, 0.01)
    }

    /**
     * Within 10 % of the field's short side the target stays centred, up to
     * half of it it stays in the frame; a 1° field stands in for a missing one.
     */
    fun offsetMode(arcsec: Double, fieldShortSideDeg: Double?): OffsetMode {
        val fieldArcsec = (fieldShortSideDeg?.takeIf { it.isFinite() && it > 0.0 } ?: 1.0) * 3600.0
        return when {
            arcsec > fieldArcsec / 2.0 -> OffsetMode.OFF_FRAME
            arcsec > fieldArcsec * 0.1 -> OffsetMode.OFF_CENTER
            else -> OffsetMode.NONE
        }
    }

    fun formatUncertainty(arcsec: Double?): String =
        arcsec?.let { "±" + Planner.formatAngle(it / 3600.0) } ?: "unknown"
}
