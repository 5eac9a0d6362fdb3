package com.taldarix.nightfront.planning

/**
 * Per-grid-point sky states of a [NightCoverage] plus their combined outage.
 *
 * @property total sum of `gridStep - visibility` over all points that have
 *   a state.
 */
internal class SkyStateGrid internal constructor(private val context: NightCoverage) {
    /** state[gridIndex][sampleIndex]; null where the combined mask is set or the point is fully dark. */
    private val states: List<Array<Visibility?>> = List(context.nightLimit) { g ->
        Array(context.nightCounts[g]) { i ->
            if (!context.combinedMasks[g][i] && !context.isFullyDark(g, i)) {
                // Points that are masked or fully dark keep a null state, so they never count as
                // active and add nothing to total.
                computeState(g, i)
            } else null
        }
    }

    /**
     * Only points with a state count; for example, gridStep 1.0 and visibility 0.25 add 0.75.
     */
    val total: Double =
        (0 until context.nightLimit).sumOf { g ->
            states[g].indices.sumOf { i ->
                if (states[g][i] == null) 0.0
                else context.gridStep - context.visibility[g][i]
            }
        }

    internal fun stateAt(gridIndex: Int, sampleIndex: Int): Visibility? =
        states[gridIndex][sampleIndex]

    fun isActive(gridIndex: Int, sampleIndex: Int): Boolean =
        states[gridIndex][sampleIndex] != null

    /**
     * The state of a grid point. Without covering targets it is
     * [Visibility.SWITCHED_OFF] if a covering-role target is fully masked,
     * else [Visibility.NOTHING_ACTIVE].
     */
    private fun computeState(g: Int, i: Int): Visibility {
        val covering = context.coveringTargets
        if (covering.isEmpty()) {
            // With no covering targets, the point is switched off if any covering-role target is
            // fully masked.
            val switchedOff = (0 until context.targetCount)
                .any { context.targetRoles[it] == TargetRole.COVERING
                    && context.targetFullyMasked[it] }
            return if (switchedOff) Visibility.SWITCHED_OFF else Visibility.NOTHING_ACTIVE
        }
        // An altitude outage is checked before shadowing, so it wins when no covering target's own
        // mask is set.
        val altitudeOutage = covering.none { context.targetMasks[it][g][i] }
        if (altitudeOutage) return Visibility.ALTITUDE
        val shadowed = covering.any { context.sharedMasks[it][g][i] }
        return if (shadowed) Visibility.MIXED else Visibility.MOON
    }
}
