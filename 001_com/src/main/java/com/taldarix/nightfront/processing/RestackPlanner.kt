/*
 * Works out which stacked calibration masters are out of date and which captured frames can reuse
 * them. buildAssessment groups frames by their unit and builds an Assessment of current masters,
 * stale units and units needing a restack. filterCandidates and collectPaths only read that
 * Assessment, so it must be built from the same captured list and unit map first.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

internal object RestackPlanner {

    data class Assessment(
        val currentByUnit: Map<StackUnit, StackedMaster>,
        val staleByRejection: Set<StackUnit>,
        val staleByForm: Set<StackUnit>,
        val needsRestack: Set<StackUnit>,
        val coveredByUnit: Map<StackUnit, Set<Long>>,
        // Replacement form for each form-stale unit whose acceptance matches the request.
        val staleByFormOnly: Map<StackUnit, CalibrationForm> = emptyMap(),
    ) {
        /**
         * Only rejection and form staleness count here; units flagged solely for uncovered frames
         * are in needsRestack but not in this set.
         */
        val staleUnits: Set<StackUnit> get() = staleByRejection + staleByForm

        // A frame is covered when its observation time is among the unit's stacked timestamps.
        fun isCovered(unit: StackUnit, frame: FrameHeader): Boolean {
            // A frame without an observation time is never covered.
            val observedAt = frame.observedAt ?: return false
            return observedAt.toEpochMilli() in coveredByUnit[unit].orEmpty()
        }

        companion object {
            private val EMPTY = Assessment(emptyMap(), emptySet(), emptySet(), emptySet(), emptyMap())
            fun empty(): Assessment = EMPTY
        }
    }

    fun buildAssessment(
        captured: List<FrameHeader>,
        unitByFile: Map<Path, StackUnit>,
        criteria: Session.Criteria,
        selected: Set<Long>,
        matchOverscan: Boolean,
    ): Assessment {
        // With no masters, collectPaths returns nothing and filterCandidates keeps only frames
        // passing the session filters.
        if (criteria.masters.isEmpty()) return Assessment.empty()

        val currentByUnit = criteria.masters.associateBy { it.unit }
        val coveredByUnit: Map<StackUnit, MutableSet<Long>> =
            currentByUnit.mapValues { (_, master) -> master.timestamps.toHashSet() }
        // Frames whose file has no unit go under the null key, which no master unit ever looks up.
        val framesByUnit: MutableMap<StackUnit?, MutableList<FrameHeader>> = mutableMapOf()
        for (frame in captured) {
            val unit = unitByFile[frame.path]
            framesByUnit.getOrPut(unit) { mutableListOf() }.add(frame)
        }

        // A unit is stale by rejection when any of its master's source frames is selected.
        val staleByRejection = currentByUnit
            .filterValues { it.sourceMillis.any(selected::contains) }
            .keys

        // A unit is stale by form when its acceptance flag differs from the request or a frame
        // matches another form.
        val staleByForm = currentByUnit
            .filter { (unit, master) -> isStale(master, framesByUnit[unit].orEmpty(), matchOverscan) }
            .keys

        // For these units isStale got past the acceptance check, so it returned true only because
        // matchForm was non-null, which makes the assertion hold.
        val staleByFormOnly = currentByUnit
            .filter { (unit, master) ->
                unit in staleByForm && master.accepted == matchOverscan
            }.mapValues { (unit, master) ->
                matchForm(master, framesByUnit[unit].orEmpty(), matchOverscan)!!
            }

        // For example, with master timestamps {1000, 2000}, a frame observed at 3000 or with no
        // time flags the unit; a unit with no frames is never flagged here.
        val needsRestack = currentByUnit.keys.filter { unit ->
            val covered = coveredByUnit.getValue(unit)
            framesByUnit[unit].orEmpty().any { frame ->
                val observedAt = frame.observedAt
                observedAt == null || observedAt.toEpochMilli() !in covered
            }
        }.toSet()

        return Assessment(
            currentByUnit = currentByUnit,
            staleByRejection = staleByRejection,
            staleByForm = staleByForm,
            needsRestack = staleByRejection + staleByForm + needsRestack,
            coveredByUnit = coveredByUnit,
            staleByFormOnly = staleByFormOnly,
        )
    }

    fun filterCandidates(
        captured: List<FrameHeader>,
        unitByFile: Map<Path, StackUnit>,
        criteria: Session.Criteria,
        assessment: Assessment,
    ): List<FrameHeader> {
        val stale = assessment.staleUnits
        // Frames of stale units are kept even when the session filters would drop them.
        return captured.filter { frame ->
            FrameFilters.matches(frame, criteria.frameFilters) ||
                (stale.isNotEmpty() && unitByFile[frame.path]?.let { it in stale } == true)
        }
    }

    fun collectPaths(
        captured: List<FrameHeader>,
        unitByFile: Map<Path, StackUnit>,
        assessment: Assessment,
    ): Set<Path> {
        if (assessment.currentByUnit.isEmpty()) return emptySet()
        // Keeps paths of frames whose unit has a master, needs no restack and already stacked that
        // frame's observation time.
        return captured.filter { frame ->
            val unit = unitByFile[frame.path] ?: return@filter false
            unit in assessment.currentByUnit &&
                unit !in assessment.needsRestack &&
                assessment.isCovered(unit, frame)
        }.mapTo(HashSet()) { it.path }
    }

    private fun isStale(
        master: StackedMaster,
        frames: List<FrameHeader>,
        matchOverscan: Boolean,
    ): Boolean {
        // An acceptance mismatch makes the master stale without checking forms.
        if (master.accepted != matchOverscan) return true
        return matchForm(master, frames, matchOverscan) != null
    }

    // The first form matched from the frames that differs from the master's stored form,
    // or null when the stored form is unknown or no frame differs.
    private fun matchForm(
        master: StackedMaster,
        frames: List<FrameHeader>,
        matchOverscan: Boolean,
    ): CalibrationForm? {
        val storedForm = master.formName
            ?.let { CalibrationForm.fromId(it) }
            ?: return null

        // Frames the matcher cannot classify are skipped, and a frame matching the stored form
        // yields null.
        return frames.firstNotNullOfOrNull { frame ->
            FormMatcher.match(frame.calibrationKey, matchOverscan)?.takeIf { it != storedForm }
        }
    }
}
