/*
 * Turns a stacking run's result and its context into a Markdown log, and builds a matching file
 * name. render writes the whole document top to bottom into one StringBuilder: an outcome summary
 * and table of run facts, a masters table, integration tallies taken from outcomeOf, per-stage
 * rows, the frames that did not reach a master, and then the settings and the narrative. Private
 * helpers share the formatting: escapeCell keeps each table cell on one line, formatDuration
 * compacts elapsed time, and two formatters stamp instants. Timestamps that fail to parse become
 * null instead of throwing, so a result with malformed times still renders.
 */
package com.taldarix.nightfront.processing

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Renders the per-run processing log as Markdown.
 *
 * The same [StackRunResult] and context always render to the same string.
 */
object StackLogReport {

    /**
     * The file name for a run's log, stamped with the given time when it parses.
     *
     * @param finishedAtIso an ISO-8601 instant, or null; a null or unparseable
     *   value gives the unstamped name
     */
    fun fileName(finishedAtIso: String?): String {
        // formatStamp gives null for both a missing and an unparseable time, so either case falls
        // back to the plain name rather than failing.
        val stamp = formatStamp(finishedAtIso)
        return if (stamp != null) "stacking-log_$stamp.md" else "stacking-log.md"
    }

    /**
     * The six processing stages of [summary], one line each.
     */
    fun stageLines(summary: SettingsSummary): List<String> = listOf(
        "Registration — ${summary.registration}",
        "Frame selection — ${summary.frameSelection}",
        "Background extraction — ${summary.backgroundExtraction}",
        "Integration — ${summary.integration}",
        "Drizzle — ${summary.drizzle}",
        "Output — ${summary.output}",
    )

    /**
     * Render [result]. Pure; touches no disk and no clock.
     *
     * @param context everything that is known about the run that is not in the result
     */
    fun render(result: StackRunResult, context: StackLogContext): String = buildString {
        // runCatching swallows parse errors, so a malformed timestamp shows as unknown and the
        // Elapsed row is skipped instead of aborting the report.
        val started = result.startedAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
        val finished = result.finishedAt?.let { runCatching { Instant.parse(it) }.getOrNull() }

        // ── Header ──────────────────────────────────────────────────────────
        appendLine("# ${context.projectFolder} — stacking log")
        appendLine()

        // done counts masters flagged ok and declared counts all of them; with 3 declared and 2
        // ok, the last branch below prints "2 of 3 master(s) written; 1 failed."
        val done = result.masters.count { it.ok }
        val declared = result.masters.size
        val provenance = outcomeOf(result)

        appendLine("## Outcome")
        appendLine()
        // The branches are checked in order, so an unfinished run is reported as such even when it
        // declared no master or wrote none.
        appendLine(
            when {
                // A null finish means the run did not reach its end.
                result.finishedAt == null ->
                    "**This run did not finish.** It was cancelled, killed, or it threw — " +
                        "$done of $declared declared master(s) had been written when it stopped."
                declared == 0 -> "**No master was declared.** The run reached the point of stacking and found no group to stack."
                done == 0 -> "**No master was produced.** All $declared declared master(s) failed."
                done == declared -> "**$done of $declared master(s) written.**"
                else -> "**$done of $declared master(s) written; ${declared - done} failed.**"
            }
        )
        appendLine()
        appendLine("| | |")
        appendLine("|---|---|")
        appendLine("| Started | ${started?.let { timestampFormat.format(it) } ?: "unknown"} |")
        appendLine("| Finished | ${finished?.let { timestampFormat.format(it) } ?: "— (did not finish)"} |")
        // Elapsed appears only when both times parsed; formatDuration shows a finish earlier than
        // the start as 0s.
        if (started != null && finished != null) {
            appendLine("| Elapsed | ${formatDuration(Duration.between(started, finished))} |")
        }
        appendLine("| Project | ${context.projectFolder} |")
        appendLine("| Rig | ${context.rigFolder} |")
        // The executable path is appended in backticks only when engineExe is non-null.
        appendLine("| Engine | ${context.engine}${context.engineExe?.let { " — `$it`" } ?: ""} |")
        appendLine("| Masters written to | `${context.destination}` |")
        appendLine("| ${context.runDirLabel} | `${context.runDir}` |")
        appendLine("| NightFront | ${context.appVersion} |")
        if (context.serverAppVersion != null) {
            appendLine("| Server | ${context.serverAppVersion} |")
        }
        appendLine("| Integration | ${provenance.description()} |")
        appendLine()

        // ── Masters ────────────────────────────────────────────────────────
        appendLine("## Masters")
        appendLine()
        if (result.masters.isEmpty()) {
            appendLine("_No master was declared for this run._")
        } else {
            appendLine("| Group | Filter | Frames | Result | Output |")
            appendLine("|---|---|---:|---|---|")
            result.masters.forEach { m ->
                val outcome = if (m.ok) "written" else "**failed** — ${(m.error ?: "no reason recorded").escapeCell()}"
                appendLine("| ${m.group.escapeCell()} | ${m.filter.escapeCell()} | ${m.declaredFrameCount} | $outcome | `${m.output}` |")
            }
            appendLine()
            appendLine("_Frames_ is the number of frames the planner declared for that master, not a count of what the engine integrated: registration drops frames that fail star detection.")
        }
        appendLine()

        // ── Integration ────────────────────────────────────────────────────
        appendLine("## Integration")
        appendLine()
        // The three cases are handled separately: no master declared, no ledger recorded, or
        // ledger rows to tabulate.
        when (provenance) {
            is Provenance.NoMaster ->
                appendLine("_No master was declared for this run, so there is nothing to report integration time for._")
            is Provenance.Unknown ->
                appendLine("_No frame ledger was recorded, so integration time is unknown._")
            is Provenance.Ledger -> {
                appendLine("| Group | Filter | Frames integrated | Integration |")
                appendLine("|---|---|---:|---:|")
                provenance.rows.forEach { row ->
                    val (frames, integration) = describeTally(row)
                    appendLine("| ${row.group.escapeCell()} | ${row.filter.escapeCell()} | $frames | $integration |")
                }
                // Only rows flagged ok feed the subtotals and the total; rows that are not ok
                // still get their own line above but add nothing to the sums.
                val counted = provenance.rows.filter { it.ok }
                // A filter shot across more than one group gets its own subtotal.
                counted.groupBy { it.filter }.forEach { (filter, rows) ->
                    if (rows.map { it.group }.distinct().size > 1) {
                        val (frames, integration) = describeTally(sumTallies(rows, filter))
                        appendLine("| **Subtotal · ${filter.escapeCell()}** |  | **$frames** | **$integration** |")
                    }
                }
                // The total sums every counted row whatever its filter.
                val (totalFrames, totalIntegration) = describeTally(sumTallies(counted, ""))
                appendLine("| **Total** |  | **$totalFrames** | **$totalIntegration** |")
                appendLine()
                appendLine("Integration is the summed exposure of the frames the engine integrated into each master, not the Accepted time on the target card. Frames dropped by registration or frame selection are not counted.")
                // Each of these notes is printed only when at least one counted row needs it.
                if (counted.any { it.fromMaster }) {
                    appendLine()
                    appendLine("_A row marked \"(from the master)\" takes its frame count and integration from the written master's own header (`STACKCNT` and `LIVETIME`), because the engine did not report which of that master's frames it kept. The subtotals and total include those rows._")
                }
                if (counted.any { it.uncertainCount > 0 || it.unknownExposureCount > 0 }) {
                    appendLine()
                    appendLine("_This total is a lower bound: some frames' outcome or exposure could not be confirmed — see the notes above._")
                }
            }
        }
        appendLine()

        // ── Stages ─────────────────────────────────────────────────────────
        if (result.stages.isNotEmpty()) {
            appendLine("## Stages")
            appendLine()
            appendLine("| Stage | Group | Result | Elapsed | Note |")
            appendLine("|---|---|---|---:|---|")
            result.stages.forEach { s ->
                val status = when {
                    s.ok -> "ok"
                    s.cancelled -> "**cancelled** — ${(s.error ?: "the run was cancelled").escapeCell()}"
                    else -> "**failed** — ${(s.error ?: "no reason recorded").escapeCell()}"
                }
                // A stage with no elapsed time shows a dash in that cell.
                val elapsed = s.elapsedSec?.let { formatDuration(Duration.ofSeconds(it.toLong())) } ?: "—"
                appendLine("| ${s.stage.escapeCell()} | ${s.group.escapeCell()} | $status | $elapsed | ${s.note.orEmpty().escapeCell()} |")
            }
            appendLine()
        }

        // ── Frames that did not reach a master ─────────────────────────────
        //
        // Frames the engine rejected or failed are listed here; those whose
        // outcome it did not report get their own section below.
        val unconfirmed = result.ledger.filter { it.parseOutcome() in unreportedOutcomes }
        val confirmedNotReached = result.ledger.filter {
            it.parseOutcome() != ProcessingOutcome.INTEGRATED && it.parseOutcome() !in unreportedOutcomes
        }
        appendLine("## Frames that did not reach a master")
        appendLine()
        // An empty ledger is checked first so it is not reported as every frame reaching a master;
        // with 10 frames, none confirmed missing and 2 unreported, the third branch prints its
        // sentence and the 2 are tabled in the next section.
        when {
            result.ledger.isEmpty() -> {
                appendLine("_No frame ledger was recorded for this run._")
            }
            confirmedNotReached.isEmpty() && unconfirmed.isEmpty() -> {
                appendLine("_Every one of the ${result.ledger.size} frame(s) reached a master._")
            }
            confirmedNotReached.isEmpty() -> {
                appendLine(
                    "_No frame is recorded as rejected or failed; ${unconfirmed.size} of the " +
                        "${result.ledger.size} frame(s) are listed below because the engine did not report " +
                        "their outcome._",
                )
            }
            else -> {
                appendLine("${confirmedNotReached.size} of ${result.ledger.size} frame(s):")
                appendLine()
                appendFrameTable(confirmedNotReached)
            }
        }
        appendLine()

        // ── Frames whose outcome the engine did not report ─────────────────
        if (unconfirmed.isNotEmpty()) {
            appendLine("## Frames whose outcome the engine did not report")
            appendLine()
            appendLine(
                "${unconfirmed.size} of ${result.ledger.size} frame(s). " +
                    "These may well be in a master — the engine did not say which of them it used:",
            )
            appendLine()
            appendFrameTable(unconfirmed)
            appendLine()
        }

        // ── Settings used ──────────────────────────────────────────────────
        if (context.settingsSummary.isNotEmpty()) {
            appendLine("## Settings this run used")
            appendLine()
            context.settingsSummary.forEach { appendLine("- $it") }
            appendLine()
        }

        // ── Narrative ──────────────────────────────────────────────────────
        if (context.narrative.isNotEmpty()) {
            appendLine("## Run narrative")
            appendLine()
            appendLine("What the Processing page reported while this ran, in order.")
            appendLine()
            // Each entry is trimmed so stray indentation or trailing line breaks do not change how
            // the list item renders.
            context.narrative.forEach { entry ->
                appendLine("- ${entry.trim()}")
            }
            appendLine()
        }

        appendLine("---")
        appendLine()
        appendLine("The machine-readable record of this run is `stack-result.json` in the working directory named above.")
    }

    /**
     * Emits a frames table for [frames] under the current heading.
     */
    private fun StringBuilder.appendFrameTable(frames: List<FrameVerdict>) {
        appendLine("| Frame | Filter | Outcome | Left at | Why |")
        appendLine("|---|---|---|---|---|")
        frames.forEach { f ->
            // Bare file name, whether the path uses backslashes or slashes.
            val file = f.light.substringAfterLast('\\').substringAfterLast('/')
            // An explicit reason wins; otherwise the breaches are joined with semicolons, and an
            // empty breach list gives a blank string that falls back to the default text.
            val why = f.reason
                ?: f.breaches.joinToString("; ") { it.toString() }.ifBlank { "no reason recorded" }
            appendLine(
                "| `$file` | ${(f.filter ?: "—").escapeCell()} | ${f.outcome.escapeCell()} | " +
                    "${(f.leftAt ?: "—").escapeCell()} | ${why.escapeCell()} |",
            )
        }
    }

    /**
     * Whole seconds, negatives as zero, as `42s`, `2m 5s` or `1h 5m`.
     */
    private fun formatDuration(d: Duration): String {
        // 3725 seconds gives h=1, m=2, s=5 and prints 1h 2m, dropping seconds once hours appear;
        // 125 seconds prints 2m 5s and 42 prints 42s.
        val total = d.seconds.coerceAtLeast(0L)
        val s = total % 60
        val m = (total / 60) % 60
        val h = total / 3600
        return when {
            h > 0 -> "${h}h ${m}m"
            m > 0 -> "${m}m ${s}s"
            else -> "${s}s"
        }
    }

    /** A Markdown table cell may not contain a pipe or a line break. */
    private fun String.escapeCell(): String =
        replace("|", "\\|").replace(Regex("""\s*\R\s*"""), " ").trim()

    /**
     * Both formatters use the JVM's default zone, so the same instant prints differently on
     * machines set to different zones.
     */
    private val fileStampFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault())

    private val timestampFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

    /** Outcomes for which the engine did not say whether the frame reached a master. */
    private val unreportedOutcomes: Set<ProcessingOutcome> =
        setOf(ProcessingOutcome.UNKNOWN, ProcessingOutcome.INTEGRATED_UNCONFIRMED)

    /**
     * The elvis return makes both a null input and a parse failure yield null, which fileName
     * turns into the unstamped name.
     */
    fun formatStamp(iso: String?): String? {
        val instant = iso?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return null
        return fileStampFormat.format(instant)
    }
}
