package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.collections.newIdentityMap

/**
 * Gives each target a dense integer index; targets that share a mosaic id
 * share one index.
 */
class TargetIndexer(
    targets: List<Target>,
) {
    private val indexByTarget: Map<Target, Int>
    private val distinctIndexCount: Int
    val hasDuplicateIndices: Boolean

    init {
        val indices = newIdentityMap<Target, Int>()
        var next = 0
        val byMosaic = HashMap<String, Int>()
        for (t in targets) {
            // A target with a mosaic id reuses the index first issued for that id; a target
            // without one always gets a fresh index. E.g. A(m1), B(no id), C(m1) map to 0, 1, 0.
            indices[t] = t.mosaicId?.let { id -> byMosaic.getOrPut(id) { next++ } } ?: next++
        }
        indexByTarget = indices
        distinctIndexCount = indices.values.toHashSet().size
        // Any shared mosaic index makes the map hold more entries than there are distinct values.
        hasDuplicateIndices = indices.size > distinctIndexCount
    }

    /** Index for [target]. Throws if the target is not in the
     * indexer's source list. */
    fun indexOf(target: Target): Int = indexByTarget[target] ?: error("target '${target.displayName}' is not one of the session's targets")
}
