package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Phrases the pipeline's computed view of a night as status lines: which
 * masters are missing or stale, and what is waiting on older frames being
 * calibrated again. The inputs are computed elsewhere; this object only
 * phrases them.
 */
object StackReporter {

    /**
     * Every outstanding statement about the night: missing masters, then stale
     * ones (rejection, geometry or drizzle, calibration masters, integer
     * resampling), then what is waiting on calibration, then the review
     * groups' own lines. No lines means every master is on current terms and
     * nothing is waiting.
     */
    fun buildReport(
        frames: List<FrameHeader>,
        knownFrames: List<FrameHeader>,
        unitByPath: Map<Path, StackUnit>,
        view: FrameReconciler.View,
        assessment: FrameStackPlanner.Assessment,
        rejectedIds: Set<Long>,
        reviewGroups: List<ReviewSummaries.Group>,
    ): List<String> {
        // The first frame of a unit in list order fixes its label, even when that frame has no
        // filter.
        val labelOf = labelResolver(frames, unitByPath)
        val report = ArrayList<String>()

        // A unit with several missing entries is named once, in first-seen order.
        val unreachable = view.missing.map { it.unit }.distinct()
        if (unreachable.isNotEmpty()) report += missingMastersMessage(unreachable, labelOf)

        // rejection: frames rejected after their master was built have dropped out of it
        for (unit in assessment.staleByRejection) {
            // Units without a current master record say nothing. Only frames in its integrated
            // list that are now rejected count.
            val current = assessment.currentByUnit[unit] ?: continue
            val dropped = current.integrated.count { it in rejectedIds }
            if (dropped > 0) {
                val frameWord = if (dropped == 1) "frame" else "frames"
                val has = if (dropped == 1) "has" else "have"
                report += "Stack: $dropped $frameWord in the ${labelOf(unit)} master $has since been rejected"
            }
        }
        // geometry: the baked pixels no longer match the present mapping
        for (unit in assessment.staleByForm) {
            val current = assessment.currentByUnit[unit]
            val now = assessment.staleByFormOnly[unit]
            // The form wording needs both the wanted form and the master's recorded form.
            // Otherwise the line reports the master's recorded drizzle setting, and an unknown
            // setting reads as "off".
            report += if (now != null && current?.form != null) {
                "Stack: the ${labelOf(unit)} master was made from ${Debayering.fromId(current.form).label} " +
                    "frames; the pipeline now wants them ${now.label}"
            } else {
                val drizzleNow = current?.drizzle == true
                "Stack: the ${labelOf(unit)} master was made with drizzle ${if (drizzleNow) "on" else "off"}"
            }
        }
        // calibration: the frames were calibrated with older masters
        // (geometry-stale units are already explained by the form line)
        for ((unit, stale) in assessment.staleByMasters) {
            // A unit stale by form has its form line already, so it gets no second line here.
            if (unit in assessment.staleByForm) continue
            val kinds = stale.map { it.kind.label }.distinct()
            // Several changes of one kind still read as "an older <kind>". Mixed kinds read as
            // "older masters".
            val what = if (kinds.size == 1) "an older ${kinds[0]}" else "older masters"
            report += "Stack: the ${labelOf(unit)} master was made from frames calibrated " +
                "with $what (${stale.joinToString("; ") { describeCalibration(it) }})"
        }
        // integer resample: the master was built at another factor than the pipeline wants
        for ((unit, wanted) in assessment.staleByResample) {
            // Skipped for form-stale units for the same reason as the calibration lines.
            if (unit in assessment.staleByForm) continue
            val current = assessment.currentByUnit[unit] ?: continue
            report +=
                "Stack: the ${labelOf(unit)} master was made at Integer resampling ${current.integerResample}; " +
                "the pipeline now wants $wanted"
        }
        // what is waiting on calibration: only frames not yet known that the
        // unit's re-stack covers get counted
        val knownPaths = knownFrames.map { it.path }.toHashSet()
        val framesByUnit = frames.groupBy { unitByPath[it.path] }
        // Units already reported as stale are left out, so a unit never gets both a Stack line and
        // a Calibrate line.
        for (unit in assessment.needsRestack - assessment.allStaleUnits) {
            // Frames whose path has no unit are grouped under a null key and never counted. Frames
            // already in knownFrames are not counted either, so 3 uncounted frames give "its 3
            // older frames".
            val pending = framesByUnit[unit].orEmpty().count { it.path !in knownPaths && assessment.coversFrame(unit, it) }
            if (pending > 0) {
                report += "Calibrate: re-stacking ${labelOf(unit)} needs its $pending older " +
                    "frame${pluralSuffix(pending)} calibrated again"
            }
        }
        // one line per review group
        for (group in reviewGroups) report += ReviewSummaries.describeCalibration(group)
        return report
    }

    private fun pluralSuffix(count: Int) = if (count == 1) "" else "s"

    private fun missingMastersMessage(units: List<StackUnit>, labelOf: (StackUnit) -> String): String {
        val named = units.map(labelOf)
        // Three units A, B, C read "A, B and C".
        val which = if (named.size == 1) named[0] else named.dropLast(1).joinToString(", ") + " and " + named.last()
        val missingWord = if (named.size == 1) "master is" else "masters are"
        // The escaped backslash prints as a single one.
        return "Stack: the $which $missingWord missing from Stacked\\ (deleted or moved?)"
    }

    /** Filter name per unit, taken from the first frame of that unit; "Unfiltered" when there is none. */
    private fun labelResolver(frames: List<FrameHeader>, unitByPath: Map<Path, StackUnit>): (StackUnit) -> String {
        val labels = HashMap<StackUnit, String>()
        for (header in frames) {
            val unit = unitByPath[header.path] ?: continue
            if (labels[unit] == null) labels[unit] = header.filter ?: "Unfiltered"
        }
        return { unit -> labels[unit] ?: "Unfiltered" }
    }

    /** "old \u2192 new" for one changed slot. */
    private fun describeCalibration(change: MasterSlotChange): String =
        "${change.was.displayName()} \u2192 ${change.now.displayName()}"
}
