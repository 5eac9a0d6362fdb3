/*
 * Turns an exported schedule into a summary for the user: one line per exported item, the warnings
 * to acknowledge, and a detail text. buildExport walks each twilight range in start order. For
 * each night it collects transit windows, then visit windows from planSchedule, then the target
 * entries built from that night's runs. Per-target state is kept in CenterTracker objects that
 * outlive the night loop. Once every night has been walked, the trackers are turned into re-center
 * lines and trail warnings, and the collected flags add single warnings.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.export.ExportSettings
import com.taldarix.nightfront.export.ReservationOutcome
import com.taldarix.nightfront.export.SegmentWindow
import com.taldarix.nightfront.export.TargetEntry
import com.taldarix.nightfront.export.TargetPlanner
import com.taldarix.nightfront.export.TargetSettings
import com.taldarix.nightfront.export.planSchedule
import com.taldarix.nightfront.export.collectTransits
import com.taldarix.nightfront.export.describeSequence
import com.taldarix.nightfront.model.FilterDefinition
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.ReservationWalls
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.Target
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.roundToInt
import kotlin.ranges.LongRange

/**
 * Builds the summaries shown after an export: the files written, each night's transits,
 * exposure visits and re-center tallies, and the warnings to acknowledge.
 */
object ExportSummary {

    /**
     * Builds the summary text; the structured `warnings` list carries the items to surface
     * separately.
     */
    fun buildExport(
        files: List<String>,
        schedule: Schedule,
        session: ImagingSession,
        filters: List<FilterDefinition>,
        exportSettings: ExportSettings,
        targetSettings: TargetSettings?,
    ): PlanSummary {
        // Sorting by start keeps every list in night order. More than one range makes formatWindow
        // prefix each time with its date.
        val ranges = session.twilightRanges.sortedBy(LongRange::first)
        val multiNight = ranges.size > 1
        val exports = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        var triggerInsecure = false
        var peakCeilingInvalid = false
        // Trackers span all nights, so a target seen on two nights gets one line. Its re-center
        // count is the sum over those nights, and its trail is the largest drift found.
        val trackers = mutableMapOf<String, CenterTracker>() // keyed by target id

        for (twilight in ranges) {
            val windows = collectTransits(schedule, session, twilight, targetSettings, filters)
            for (window in windows) {
                val time = formatWindow(window.window, multiNight)
                when (window) {
                    is SegmentWindow.PlannedSegment -> {
                        exports += "${window.catalogName} transit $time (${describeTransit(window)})"
                        // A single transit without defocus steps is enough to add the trigger
                        // warning once at the end.
                        if (window.defocusSteps == null) triggerInsecure = true
                        if (window.isTransit) peakCeilingInvalid = true
                    }
                    is SegmentWindow.ReservedSegment -> {
                        // This is true when any imaging slot starts at or after the reserved
                        // window's end and still inside this night's range. That choice picks
                        // which of the two warning endings is used.
                        val closesDuringCapture = schedule.slots.any { slot ->
                            slot.isImaging && slot.startEpochSec >= window.window.last &&
                                slot.startEpochSec in twilight
                        }
                        warnings += "${window.hostLabel} $time is not exported as a transit; " +
                            if (closesDuringCapture) "the next target images through it."
                            else "the sequence ends at its start."
                    }
                }
            }

            // The night's exposure visits.
            val visitPlan = planSchedule(
                schedule, session, twilight, exportSettings, filters)
            val runs = visitPlan.runs
            for (window in visitPlan.visitWindows) {
                // The shown time runs from the visit's own start to its window's end, not from the
                // window's start.
                val time = formatWindow(LongRange(window.start, window.window.last), multiNight)
                when (window) {
                    is ReservationOutcome.Accepted -> exports += visitSummary(
                        window.name, time,
                        describeSequence(window.target.visitCycle!!), window.mayStartEarly)
                    is ReservationOutcome.Rejected -> {
                        val closesDuringCapture = schedule.slots.any { slot ->
                            slot.isImaging && slot.startEpochSec >= window.window.last &&
                                slot.startEpochSec in twilight
                        }
                        warnings += "${window.name} $time is not exported as a visit; " +
                            if (closesDuringCapture) "the next target images through it."
                            else "the sequence ends at its start."
                    }
                }
            }

            // The re-center tally from the planned runs.
            for (entry in TargetPlanner.buildSchedule(runs, session, exportSettings).entries()) {
                // A target without an id throws. The priority kept is the one from the first entry
                // seen for the target.
                val tracker = trackers.getOrPut(entry.target.targetId!!) {
                    CenterTracker(entry.target, entry.priority) }
                when (entry) {
                    is TargetEntry.Scheduled -> tracker.scheduled = true
                    is TargetEntry.Skipped -> {
                        tracker.eyeball = true
                        // Each run of this target is split at its re-centers, and a run cut into 3
                        // pieces counts 2 re-centers. Runs with no split add 0.
                        tracker.recenters += runs
                            .filter { TargetPlanner.sameTarget(it.target, entry.target) }
                            .sumOf { TargetPlanner.splitAtRecenters(it).size - 1 }
                        val motion = TargetPlanner.computeMotion(
                            entry.target, runs, session,
                            exportSettings.pixelScaleArcsecPerPx)
                        val drift = motion?.driftPixels()
                        // Only a larger drift replaces the stored one, and the exposure is taken
                        // together with it. With drifts of 0.8 and then 2.4 px, the tracker ends
                        // holding 2.4 px and the second motion's exposure.
                        if (motion != null && drift != null && drift > tracker.trailPixels) {
                            tracker.trailPixels = drift
                            tracker.exposureSec = motion.exposureSec
                        }
                    }
                }
            }
        }

        val interval = TargetPlanner.recenterIntervalSeconds(session)
        // Ascending priority sets the order of the target lines in the summary.
        for (tracker in trackers.values.sortedBy(CenterTracker::priority)) {
            val label = tracker.target.displayName
            // With 1 re-center the line reads "1 re-center", and with 3 it reads "3 re-centers".
            // Trackers that were never skipped fall through to the last branch.
            exports += when {
                tracker.eyeball && tracker.recenters > 0 ->
                    "$label: ${tracker.recenters} re-center" +
                        "${if (tracker.recenters == 1) "" else "s"} (~$interval s each)"
                tracker.eyeball -> "$label: centered once per visit"
                else -> "$label: tracked by Orbitals"
            }
            // Trails under 1 px are not reported; a trail of 2.6 px is shown as 3 px.
            if (tracker.trailPixels >= 1.0) warnings +=
                "$label trails ~${tracker.trailPixels.roundToInt()} px per " +
                    "${tracker.exposureSec} s sub."
        }
        if (triggerInsecure) warnings += "Turn off triggers that must not fire during a transit."
        if (peakCeilingInvalid) warnings += "The stated peak ceiling is invalid; 70 % is used."
        // The interval warning appears only when some target was centered by hand, since only
        // those use the interval.
        if (session.isRecenterDisabled && trackers.values.any(CenterTracker::eyeball)) warnings +=
            "The re-center interval ${session.recenterMinutes} min is invalid; 10 min is used."

        // Each file is counted as one night.
        val fileReport = when (files.size) {
            0 -> "Exported no files."
            1 -> "Exported 1 night."
            else -> "Exported ${files.size} nights."
        }
        // The file report comes first, and every export item gets a closing period, all joined by
        // spaces. The detail lists the file names, then the target report, one per line.
        return PlanSummary(
            summary = (listOf(fileReport) + exports.map { "$it." }).joinToString(" "),
            warnings = warnings,
            detail = (files + TargetsExport.buildTargetReport(
                schedule, session, filters, exportSettings, targetSettings)).joinToString("\n"))
    }

    /** The window's start and end times in UTC, prefixed with its start date when [withDate] is set. */
    fun formatWindow(window: LongRange, withDate: Boolean): String {
        // The date comes from the window's start in UTC, so a window that crosses midnight shows
        // only its first date.
        val date = if (withDate) Instant.ofEpochSecond(window.first).atZone(ZoneOffset.UTC)
            .toLocalDate().toString() + " " else ""
        return date + ReservationWalls.formatUtc(window.first) + "–" +
            ReservationWalls.formatUtc(window.last) + " UTC"
    }

    private fun describeTransit(window: SegmentWindow.PlannedSegment): String {
        val exposure = if (window.isMirrored) "exposure by ExoPlanets"
        else window.exposureIds.map { it.toString() }.joinWithOr() + " s"
        val filter = if (window.isEnabled) "${window.label} (default)" else window.label
        val defocus = window.defocusSteps?.let { "defocus $it steps" }
        // listOfNotNull drops the defocus part when no steps are set.
        return listOfNotNull(filter, exposure, "${window.retries} °C", defocus)
            .joinToString(", ")
    }

    /**
     * An empty list gives an empty string, and one item is returned as it is.
     */
    private fun List<String>.joinWithOr(): String =
        if (size <= 1) joinToString()
        else dropLast(1).joinToString(", ") + " or " + last()

    fun visitSummary(
        name: String, time: String, sequence: String, onSchedule: Boolean,
    ): String {
        val earliness = if (onSchedule) "" else "; may start early"
        return "$name visit $time (cycles $sequence)$earliness"
    }

    /**
     * One tracker per target id holds what the closing loop in buildExport turns into lines and
     * warnings.
     */
    private class CenterTracker(
        val target: Target,
        val priority: Int,
        var scheduled: Boolean = false,
        var recenters: Int = 0,
        var eyeball: Boolean = false,
        var trailPixels: Double = 0.0,
        var exposureSec: Int = 0,
    )

    /**
     * It carries only the failure text and the failed flag; no warnings or detail are passed.
     */
    fun exportFailure(message: String): PlanSummary =
        PlanSummary(summary = "Export failed: $message", failed = true)
}
