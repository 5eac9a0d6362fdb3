package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OrbitalTrack
import java.util.IdentityHashMap
import org.apache.logging.log4j.LogManager

private val logger = LogManager.getLogger("NightFront")

/** Identity-keyed index over the session config's targets and their planned schedule. */
class TargetIndex(
    config: SessionConfig,
    location: Location,
    /** Reference time in epoch seconds. */
    val referenceEpochSec: Long,
) {

    /**
     * Keyed by reference, not equals, so an equal but distinct copy of a target finds no index and
     * both lookups return null.
     */
    private val targetIndex = IdentityHashMap<TargetConfig, Int>()

    /** The config's schedule; its refusals and tracks are index-aligned with
     *  [SessionConfig.targets]. */
    val plan: ObservationSchedule

    init {
        config.targets.forEachIndexed { i, t -> targetIndex[t] = i }
        // Built in config order, so index i in the plan's refusals and tracks belongs to the
        // target stored at i above.
        val built = config.targets.map { buildTarget(it) }
        plan = Planner.planTargets(built, location)
        // Log the tail offset warning, if any, for each target.
        for (target in config.targets) {
            val name = target.name ?: target.simbadId ?: "A target"
            TailOffsetRules.warnNonCometOffset(name, target.motion, target.tailOffset)
                ?.let { logger.warn(it) }
        }
    }

    /** The refusal at [s]'s index, or null when there is none or [s] isn't in the config. */
    fun title(s: TargetConfig): String? {
        val i = targetIndex[s] ?: return null
        return plan.refusals[i]
    }

    /** [s]'s built model at its index, or null when there is none or [s] isn't in the config. */
    fun targetModel(s: TargetConfig): OrbitalTrack? {
        val i = targetIndex[s] ?: return null
        return plan.tracks[i]
    }
}

/** The planner's view of a config target: its id, display label, motion, date window and tail offset. */
private fun buildTarget(target: TargetConfig): TargetSpec = TargetSpec(
    targetId = target.targetId,
    label = target.name ?: target.simbadId ?: "A target",
    motion = target.motion,
    windowStartUtc = target.windowStartUtc,
    windowEndUtc = target.windowEndUtc,
    tailOffset = target.tailOffset,
)
