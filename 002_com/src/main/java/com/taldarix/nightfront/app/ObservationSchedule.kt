package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.MotionEntry
import com.taldarix.nightfront.model.OrbitalTrack
import com.taldarix.nightfront.model.TargetWindow

/**
 * One planning snapshot: per-spec refusals, tracks and windows, joined back to the specs by index
 * and keyed by target_id.
 *
 *   • [tracks]      — the track of each spec, or null.
 *   • [activeTargetIds] — targets that have a motion block for which orbit display is not enabled.
 *   • [tailOffsets] — effective tail offsets of targets whose spec was not refused.
 *   • [resolvedTargetIds] — non-refused targets that carry an ignored comet offset
 *                     ([TailOffsetRules]). A target with no offset is not listed.
 */
class ObservationSchedule(
    private val specs: List<TargetSpec>,
    val refusals: List<String?>,
    val tracks: List<OrbitalTrack?>,
    private val windowsBySpec: List<List<TargetWindow>>,
) {
    val activeTargetIds: Set<String>
        get() =
            specs.mapNotNull { spec ->
                val id = spec.targetId ?: return@mapNotNull null
                // A spec without motion gives null, and null != false is true, so it is skipped
                // like an orbit-enabled one. Only an explicit false lists the id.
                if (spec.motion?.let { FrameGeometry.isOrbitEnabled(it) } != false) null else id
            }.toSet()

    val tailOffsets: Map<String, TailOffsetConfig>
        get() =
            specs.indices
                .mapNotNull { i ->
                    val id = specs[i].targetId ?: return@mapNotNull null
                    // Specs with no effective offset are left out. When target_ids repeat, the
                    // later spec overwrites the earlier one.
                    val offset = specs[i].effectiveTailOffset() ?: return@mapNotNull null
                    if (refusals[i] != null) return@mapNotNull null
                    id to offset
                }.toMap()

    val resolvedTargetIds: Set<String>
        get() =
            specs.indices
                .mapNotNull { i ->
                    val id = specs[i].targetId ?: return@mapNotNull null
                    if (refusals[i] != null) return@mapNotNull null
                    // Refusal is checked first, so a refused target is never listed even if its
                    // offset is ignored.
                    id.takeIf { TailOffsetRules.isIgnoredCometOffset(specs[i].motion, specs[i].tailOffset) }
                }.toSet()

    /** [MotionEntry] list for the given target selection — non-refused tracks only, effective tail applied. */
    fun tracksFor(ids: Collection<String?>): List<MotionEntry> {
        // Null ids in the selection are discarded, and specs without a target_id are skipped, so
        // nulls never match.
        val wanted = ids.filterNotNull().toHashSet()
        return specs
            .indices
            .mapNotNull { i ->
                val id = specs[i].targetId ?: return@mapNotNull null
                // refusals, tracks and windowsBySpec are read by the same index as specs and must
                // be at least as long. distinctBy keeps the first track for a repeated id.
                tracks[i]
                    ?.takeIf { refusals[i] == null && id in wanted }
                    ?.let { MotionEntry(id, Planner.applyTailOffset(it, specs[i].effectiveTailOffset())) }
            }.distinctBy { it.targetId }
            .sortedBy { it.targetId }
    }

    /** Windows of the non-refused specs in the given selection, deduplicated and sorted by target then start. */
    fun windowsFor(ids: Collection<String?>): List<TargetWindow> {
        val wanted = ids.filterNotNull().toHashSet()
        return specs
            .indices
            .flatMapTo(mutableListOf<TargetWindow>()) { i ->
                val id = specs[i].targetId
                // Windows that are equal, for example from duplicate specs, collapse to one after
                // distinct().
                if (refusals[i] == null && id != null && id in wanted) windowsBySpec[i] else emptyList()
            }.distinct()
            .sortedWith(compareBy<TargetWindow> { it.targetId }.thenBy { it.startEpochSec })
    }
}
