package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.Planner
import com.taldarix.nightfront.app.TailOffsetConfig
import com.taldarix.nightfront.app.TailOffsetRules
import com.taldarix.nightfront.astro.CoordinateMath
import com.taldarix.nightfront.astro.SkyPoint
import com.taldarix.nightfront.ephemeris.TailDirection
import com.taldarix.nightfront.model.OrbitalTrack
import java.time.LocalDate

/**
 * A comet's head position and tail direction sampled at one epoch of a night,
 * together with the motion and orbit they were computed from.
 */
internal class CometFrame(
    val night: LocalDate,
    private val epochSec: Long,
    val head: SkyPoint,
    val tail: TailDirection,
    /** The comet's motion, used when applying a tail offset. */
    val motion: MotionConfig,
    private val orbit: OrbitalTrack,
) {
    /** The head at the given tail-offset; pure on ([motion], [epochSec], tailOffset). */
    fun headAt(tailOffset: TailOffsetConfig?): SkyPoint {
        // The offset selected for this motion is applied to the orbit, so the result can differ
        // from the stored head.
        val shown = Planner.applyTailOffset(
            orbit,
            TailOffsetRules.selectCometOffset(motion, tailOffset),
        )
        // Sampled at the frame's own epoch, so the same motion and offset always give the same
        // point.
        val h = shown.stateAt(epochSec)
        return SkyPoint(h.raDeg, h.decDeg)
    }

    /**
     * Tail offset for a point [p]: its rounded angular distance from the head,
     * and the position angle of head toward p measured from the tail direction,
     * wrapped to 0..360 and then normalized. Null when the rounded distance is
     * not finite or not positive.
     */
    fun offsetTo(p: SkyPoint): TailOffsetConfig? {
        val separation = TailOffsetRules.roundToTenth(
            CoordinateMath.separationDeg(head.raDeg, head.decDeg, p.raDeg, p.decDeg),
        )
        // Rounding comes first, so a point about 0.04 away rounds to 0.0 and returns null, like a
        // point on the head.
        if (!separation.isFinite() || separation <= 0.0) return null
        val direction = CoordinateMath.positionAngleDeg(
            head.raDeg,
            head.decDeg,
            p.raDeg,
            p.decDeg,
        )
        // mod keeps the difference in 0..360 when it is negative: direction 10 and tail 350 give
        // -340, which becomes 20.
        val angle = TailOffsetRules.normalizeAngle((direction - tail.positionAngleDeg).mod(360.0))
        return TailOffsetConfig(separation, angle)
    }

    /** True when night, motion and epoch match; head, tail and orbit are not compared. */
    fun sameAs(other: CometFrame): Boolean =
        night == other.night &&
            motion == other.motion &&
            epochSec == other.epochSec

    override fun toString(): String = "CometFrame(" +
        "night=$night, epochSec=$epochSec, head=$head, tail=$tail, " +
        "motion=$motion, orbit=$orbit)"

    /**
     * Hashes every field that equals compares, so equal frames hash alike; sameAs is looser than
     * equals.
     */
    override fun hashCode(): Int {
        var result = night.hashCode()
        result = 31 * result + epochSec.hashCode()
        result = 31 * result + head.hashCode()
        result = 31 * result + tail.hashCode()
        result = 31 * result + motion.hashCode()
        return 31 * result + orbit.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CometFrame) return false
        return night == other.night && epochSec == other.epochSec &&
            head == other.head && tail == other.tail &&
            motion == other.motion && orbit == other.orbit
    }
}
