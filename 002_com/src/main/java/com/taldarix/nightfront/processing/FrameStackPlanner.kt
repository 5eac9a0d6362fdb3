package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant

/**
 * Decides **which frames to (re-)register and stack** from the reconciled library view.
 *
 * A unit is **stale** when its current master integrated a frame that is rejected this run, when the
 * master's registration settings (drizzle, debayer mode) differ from the current run, when the
 * calibration masters of one of its integrated frames changed since it was stacked, or when its
 * integer-resample value differs from a member frame's. A unit also needs a restack when one of its
 * frames is not covered by the master's contributor list (`ranOver`).
 */
object FrameStackPlanner {

    /**
     * Everything the runner needs to build its stale/fresh frame split.
     *
     * @property currentByUnit  Every unit with a current master, by [StackUnit]
     * @property staleByRejection  Units whose master contains a date being rejected this run
     * @property staleByForm  Units whose master's registration settings don't match the current run
     * @property needsRestack  Union of every stale cause plus the units with uncovered frames
     * @property coveredByUnit  `ranOver` as a set per [StackUnit] (for the covered test)
     * @property staleByFormOnly  Units stale by form whose drizzle setting matches the current run, with the
     *   debayer mode a member frame now resolves to
     * @property staleByMasters  Units with an integrated frame whose calibration masters changed since the
     *   master was stacked, with those changes
     * @property staleByResample  Units whose integer-resample value differs from a member frame's, with that value
     */
    data class Assessment(
        val currentByUnit: Map<StackUnit, StackedMaster>,
        val staleByRejection: Set<StackUnit>,
        val staleByForm: Set<StackUnit>,
        val needsRestack: Set<StackUnit>,
        private val coveredByUnit: Map<StackUnit, Set<Long>>,
        val staleByFormOnly: Map<StackUnit, Debayering> = emptyMap(),
        val staleByMasters: Map<StackUnit, List<MasterSlotChange>> = emptyMap(),
        val staleByResample: Map<StackUnit, Int> = emptyMap(),
    ) {
        /** Does [unit]'s current master already account for this frame? */
        fun coversFrame(unit: StackUnit, frame: FrameHeader): Boolean {
            // Without a date-obs a frame can never be matched against ranOver, so it is never
            // covered.
            val dateObs = frame.dateObs ?: return false
            return dateObs.toEpochMilli() in coveredByUnit[unit] ?: emptySet()
        }

        /** Union of the rejection, form, masters and resample stale units. */
        val allStaleUnits: Set<StackUnit> get() =
            staleByRejection + staleByForm + staleByMasters.keys + staleByResample.keys

        companion object {
            /**
             * Assessment is immutable, so one shared instance is returned for every empty call.
             */
            private val EMPTY = Assessment(emptyMap(), emptySet(), emptySet(), emptySet(), emptyMap())
            fun empty(): Assessment = EMPTY
        }
    }

    /**
     * Assesses which units are current and which need a restack. Only *reads* the reconciled [view].
     *
     * @param frames Every frame in this run
     * @param unitByPath  Mapping from frame path → StackUnit
     * @param view  The reconciled [FrameReconciler.View]
     * @param rejectedDates  Date-obs epoch-ms of the frames rejected this run
     * @param drizzle  Whether this run registers with drizzle
     * @param mastersByPath Parsed [MastersHistory] per frame path; empty when there is none
     * @param resampleOf  Integer-resample value of a frame to compare against the masters;
     *   `null` when unavailable
     */
    fun assess(
        frames: List<FrameHeader>,
        unitByPath: Map<Path, StackUnit>,
        view: FrameReconciler.View,
        rejectedDates: Set<Long>,
        drizzle: Boolean,
        mastersByPath: Map<Path, MastersHistory>,
        resampleOf: ((FrameHeader) -> Int)?,
    ): Assessment {
        // With no current master, nothing can be stale or covered. selectFrames then keeps only
        // matched frames and collectStalePaths returns nothing.
        if (view.current.isEmpty()) return Assessment.empty()

        // If two masters share a unit, the later one in view.current wins.
        val currentByUnit = view.current.associateBy { it.unit }
        val coveredByUnit = currentByUnit.mapValues { (_, sm) -> sm.ranOver.toHashSet<Long>() }
        // Frames whose path has no unit group under the null key. No current master has that key,
        // so every per-unit check ignores them.
        val framesByUnit: Map<StackUnit?, List<FrameHeader>> = frames.groupBy { unitByPath[it.path] }

        // Stale when any integrated epoch-ms is among this run's rejected dates, e.g. integrated
        // {1000, 2000} and rejected {2000}.
        val staleByRejection = currentByUnit.filterValues { sm -> sm.integrated.any { it in rejectedDates } }.keys

        val staleByForm = currentByUnit.filter { (unit, sm) ->
            isStale(sm, framesByUnit[unit].orEmpty(), drizzle)
        }.keys

        val staleByFormOnly = currentByUnit
            .filter { (unit, sm) -> unit in staleByForm && sm.drizzle == drizzle }
            .mapValues { (unit, sm) -> findMismatchedModel(sm, framesByUnit[unit].orEmpty(), drizzle)!! }

        // With no masters history there is nothing to compare, so the per-unit scan is skipped.
        val staleByMasters = if (mastersByPath.isEmpty()) emptyMap()
            else currentByUnit.mapNotNull { (unit, sm) ->
                val sources = findSourceFrames(sm, framesByUnit[unit].orEmpty(), mastersByPath)
                if (sources != null) unit to sources else null
            }.toMap()

        val staleByResample = if (resampleOf == null) emptyMap()
            else currentByUnit.mapNotNull { (unit, sm) ->
                val expected = findMismatchedValue(sm, framesByUnit[unit].orEmpty(), resampleOf)
                if (expected != null) unit to expected else null
            }.toMap()

        // A unit is uncovered when one of its frames has no date-obs or a date-obs outside the unit's ranOver set.
        val uncovered = currentByUnit.keys.filter { unit ->
            val covered = coveredByUnit.getValue(unit)
            // A frame without a date-obs never counts as covered, so it alone forces a restack of
            // its unit.
            framesByUnit[unit].orEmpty().any { f ->
                !(f.dateObs?.let { covered.contains(it.toEpochMilli()) } ?: false)
            }
        }.toSet()
        // Uncovered units join needsRestack but not allStaleUnits. They block collectStalePaths
        // but do not pull frames into selectFrames.
        val needsRestack = staleByRejection + staleByForm + staleByMasters.keys + staleByResample.keys + uncovered

        return Assessment(currentByUnit, staleByRejection, staleByForm, needsRestack, coveredByUnit, staleByFormOnly, staleByMasters, staleByResample)
    }

    /**
     * The frames that go into this run: those matching the view's stacked frames ([view.stackedFrames])
     * plus every frame whose unit is in [Assessment.allStaleUnits].
     *
     * @param frames  All frames from this run
     * @param unitByPath  Mapping from frame path → StackUnit
     * @param view  The reconciled [FrameReconciler.View]
     * @param assessment  Output of [assess]
     */
    fun selectFrames(
        frames: List<FrameHeader>,
        unitByPath: Map<Path, StackUnit>,
        view: FrameReconciler.View,
        assessment: Assessment,
    ): List<FrameHeader> {
        // allStaleUnits rebuilds the union on each access, so read it once outside the filter.
        val staleUnits = assessment.allStaleUnits
        return frames.filter { f ->
            FrameMatcher.matches(f, view.stackedFrames) ||
                (staleUnits.isNotEmpty() && unitByPath[f.path]?.let { it in staleUnits } == true)
        }
    }

    /**
     * Paths of frames whose unit has a current master that needs no restack and already covers the
     * frame (its epoch-ms is in the unit's `ranOver`).
     *
     * @param frames  All frames from this run
     * @param unitByPath  Mapping from frame path → StackUnit
     * @param assessment  Output of [assess]
     */
    fun collectStalePaths(
        frames: List<FrameHeader>,
        unitByPath: Map<Path, StackUnit>,
        assessment: Assessment,
    ): Set<Path> {
        if (assessment.currentByUnit.isEmpty()) return emptySet()
        return frames.filter { f ->
            val unit = unitByPath[f.path] ?: return@filter false
            // A path is kept only if its unit has a master, needs no restack and already covers
            // this frame.
            unit in assessment.currentByUnit && unit !in assessment.needsRestack && assessment.coversFrame(unit, f)
        }.mapTo(HashSet()) { it.path }
    }

    // ---- Private ----

    /**
     * For a master with a parseable stacking time, the first non-empty list of master changes since
     * then among the frames it integrated; `null` when there is none.
     */
    private fun findSourceFrames(
        sm: StackedMaster,
        frames: List<FrameHeader>,
        mastersByPath: Map<Path, MastersHistory>,
    ): List<MasterSlotChange>? {
        val prev = sm.stackedAtUtc ?: return null
        // A missing or non-ISO-8601 stacking time means the unit is never stale by masters.
        val prevUtc = runCatching { Instant.parse(prev) }.getOrNull() ?: return null
        val intSet = sm.integrated.toHashSet()
        return frames.firstNotNullOfOrNull { f ->
            val d = f.dateObs ?: return@firstNotNullOfOrNull null
            // Only frames the master integrated matter here. Frames it did not integrate are
            // handled by the coverage test.
            if (d.toEpochMilli() !in intSet) return@firstNotNullOfOrNull null
            ChangeDetector.changesSince(mastersByPath[f.path], prevUtc).takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Stops at the first frame whose value differs and returns that frame's value, not the
     * master's.
     */
    private fun findMismatchedValue(sm: StackedMaster, frames: List<FrameHeader>, resampleOf: (FrameHeader) -> Int): Int? =
        frames.firstNotNullOfOrNull { f -> resampleOf(f).takeIf { it != sm.integerResample } }

    private fun isStale(sm: StackedMaster, frames: List<FrameHeader>, drizzle: Boolean): Boolean {
        // A drizzle mismatch is stale by itself. These units are left out of staleByFormOnly
        // because there may be no debayer mismatch to report.
        if (sm.drizzle != drizzle) return true
        return findMismatchedModel(sm, frames, drizzle) !== null
    }

    /** The debayer mode a member frame resolves to when it differs from [sm]'s recorded form. */
    private fun findMismatchedModel(sm: StackedMaster, frames: List<FrameHeader>, drizzle: Boolean): Debayering? {
        // With no recorded form, or an id Debayering does not know, the master is never stale by
        // debayer mode.
        val form = sm.form ?: return null
        val baseline = Debayering.fromId(form) ?: return null
        return frames.firstNotNullOfOrNull { f ->
            DebayerModeResolver.resolveMode(f.bayerPattern, drizzle).takeIf { it != baseline }
        }
    }
}
