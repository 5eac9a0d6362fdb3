package com.taldarix.nightfront.scheduling

import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.collections.newIdentityMap

/**
 * Stable per-target index lookup, with mosaic tiles sharing a group.
 *
 * Targets without a mosaicId each get their own index; targets sharing a mosaicId
 * share one index.
 */
class TargetIndex(targets: List<Target>) {
    /**
     * Keyed by identity, so indexOf does not find an equal but distinct Target instance.
     */
    private val indexByTarget = newIdentityMap<Target, Int>()
    private val distinctIndexCount: Int

    init {
        var nextOpaque = 0
        val mosaicIndex = HashMap<String, Int>()
        targets.forEach { target ->
            val mosaicId = target.mosaicId
            indexByTarget[target] = if (mosaicId == null) {
                nextOpaque++
            } else {
                // Mosaic groups draw from the singleton counter, so indices stay dense: A=0,
                // mosaic tiles B and C=1, D=2.
                mosaicIndex.getOrPut(mosaicId) { nextOpaque++ }
            }
        }
        distinctIndexCount = indexByTarget.values.toHashSet().size
    }

    /** Index for the target; throws IllegalStateException for a target not in the session. */
    fun indexOf(target: Target): Int = indexByTarget[target]
        ?: error("target '${target.displayName}' is not one of the session's targets")
}
