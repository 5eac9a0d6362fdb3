package com.taldarix.nightfront.ninalog

import java.nio.file.Files
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import kotlin.io.path.name

/**
 * Builds the analysis of a log folder: groups the logs into sessions, summarizes them,
 * reads the saved plans and the plan files beside the logs, and builds the per-night
 * reports and the run diagnostics.
 */
object NightPlanBuilder {

    /**
     * Runs the whole analysis of [input], reporting to [progress] when one is given.
     *
     * The result carries the sequence summary, one [NightReport] per night, the run
     * diagnostics and their description, the number of log files and of plans read, the
     * plans that could not be read or placed, the note on the UTC offset in use, [now]
     * and that offset.
     */
    fun build(
        input: AnalysisInput,
        progress: LogReadProgress? = null,
        now: LocalDateTime = LocalDateTime.now(),
    ): NinaLogSession {
        // Each log source is wrapped for progress reporting when a progress sink is given.
        val sources = input.logFiles.map { source ->
            val file = LogSource.fromPath(source)
            // Without a progress sink the plain source is used, so grouping and diagnostics see
            // the same objects either way.
            progress?.withProgress(file) ?: file
        }
        val sessions = SessionGrouper.group(sources)
        val stream = progress?.stream ?: LogStreamOpener.noOp
        // The sequence summary takes the first 60% of the progress band, the night
        // reports the last 35%.
        stream.reached(0.0)
        val summary = SequenceSummarizer.summarize(
            sessions,
            input.samples,
            input.windows,
            stream.subRange(0.0, 0.6),
        )

        // Resolved after the summary because the fallback probes the first summarized night, and
        // before the plan files because their modification times are placed in this offset.
        val (zone, zoneNote) = resolveUtcOffset(sessions, input.zone, summary)

        // Saved plans, each read under its own recorded date; a failed read is noted
        // and counted against that date.
        val skipped = mutableListOf<String>()
        // Keyed by night and passed to the night reports, so a night can show how many of its
        // plans failed to load.
        val skippedByDate = HashMap<LocalDate, Int>()
        val nightly = input.savedPlans.mapNotNull { savedPlan ->
            try {
                PlanFileDater.planOf(
                    date = savedPlan.date,
                    name = savedPlan.name + " (kept copy)",
                    kind = PlanFileDater.kindOf(savedPlan.name),
                    created = savedPlan.time,
                    json = Files.readString(savedPlan.path),
                )
            } catch (failure: CancellationException) {
                // CancellationException is itself an Exception, so it must be caught first and
                // rethrown; otherwise a cancelled run would be recorded as a skipped plan.
                throw failure
            } catch (failure: Exception) {
                skipped += "${savedPlan.path.name}: ${failure.message ?: failure::class.simpleName}"
                // Count the failure against the plan's night.
                skippedByDate.merge(savedPlan.date, 1, Int::plus)
                null
            }
        }
        // A plan file whose bytes hash to a saved plan's key is a copy of that plan and
        // is skipped before any parse.
        val importedKeys = input.savedPlans.mapNotNull { it.key }.toHashSet()
        val exported = input.planFiles.mapNotNull { path ->
            var date: LocalDate? = null
            try {
                val bytes = Files.readAllBytes(path)
                // With no saved keys, hashing is skipped entirely.
                if (importedKeys.isNotEmpty() &&
                    NightLogImporter.sha256Hex(bytes) in importedKeys
                ) return@mapNotNull null
                // The file's modification time, read in the resolved offset, is the fallback when
                // the name gives no night.
                val filedOn = LocalDateTime.ofInstant(
                    java.nio.file.Files.getLastModifiedTime(path).toInstant(),
                    zone,
                )
                date = PlanFileDater.dateOf(path.name, filedOn)
                // A null plan is dropped by mapNotNull and noted, but not counted against any
                // night.
                PlanFileDater.planFromText(
                    name = path.name,
                    json = String(bytes),
                    exportedAt = filedOn,
                ).also { if (it == null) skipped += "${path.name}: no night could be assigned" }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // When the failure came before a date was set, the name alone is tried. A file
                // with no date still appears in the skipped list, just under no night.
                skipped += "${path.name}: ${failure.message ?: failure::class.simpleName}"
                (date ?: PlanFileDater.dateOf(path.name, null))?.let { night ->
                    skippedByDate.merge(night, 1, Int::plus)
                }
                null
            }
        }
        // Saved plans come first, then plan files, each in input order.
        val plans = nightly + exported
        // The step from 0.6 to 0.65 stands for the plan reads above.
        stream.reached(0.65)

        val nights = NightReportBuilder.buildNightReports(
            sessions,
            plans,
            TimeWindowSource(input.location, input.nightWindow, zone),
            progress = stream.subRange(0.65, 1.0),
            skippedPlansByDate = skippedByDate,
        )
        stream.reached(1.0)

        val diagnostics = DiagnosticsReporter.report(sources, input.locationConfig, sessions)
        val runDescription = DiagnosticsReporter.describe(diagnostics, now, input.locationConfig)

        return NinaLogSession(
            summary = summary,
            nights = nights,
            diagnostics = diagnostics,
            runDescription = runDescription,
            logFileCount = input.logFiles.size,
            savedPlanCount = plans.size,
            skippedPlans = skipped,
            offsetNote = zoneNote,
            now = now,
            offset = zone,
        )
    }

    /**
     * The fixed offset the night scorecards' darkness is read in, with a note on where it
     * came from: the logs' own offset when they state one, else the config's time zone
     * at noon of the first summarized night (or of today).
     */
    fun resolveUtcOffset(
        sessions: LogSessions,
        zone: ZoneId,
        summary: SequenceSummary,
    ): Pair<ZoneOffset, String> {
        // An offset stated by the logs always wins over the config's zone.
        NightReportBuilder.resolveOffset(sessions)?.let { logOffset ->
            return logOffset to
                "The logs state their own UTC offset ($logOffset); darkness is read in it."
        }
        // With no summarized night, today's offset is used, which in a zone with seasonal changes
        // can differ from the logs' season.
        val probeDay = summary.nights.firstOrNull() ?: LocalDate.now()
        val offset = zone.rules.getOffset(probeDay.atTime(12, 0).atZone(zone).toInstant())
        return offset to
            "The logs do not state one UTC offset, so the config's time zone (${zone.id}, " +
            "$offset) is assumed for the scorecards' darkness."
    }
}
