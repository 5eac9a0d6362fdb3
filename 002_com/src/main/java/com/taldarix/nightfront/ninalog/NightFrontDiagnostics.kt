/*
 * Scans NINA log files for NightFront errors, warnings, declined or empty plans, empty containers,
 * looping triggers, plugin version changes and unfinished Update or Replan runs, and turns them
 * into a report of grouped findings. analyze streams every file once through LogParser, keeping
 * only entries that isInteresting accepts and dropping lines repeated across overlapping files. It
 * then classifies the kept entries with toOccurrence and the find… helpers, and merges occurrences
 * that share a kind and signature into DiagnosticFinding values under a shared excerpt budget.
 * formatReport renders an analyzed report as plain text and scrubs it with LogRedactor, so analyze
 * must run first.
 */
package com.taldarix.nightfront.ninalog

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.min

/**
 * Builds the NightFront diagnostics report from NINA log files and the [NinaLogParseResult]
 * already parsed from them, and formats it as text.
 */
object NightFrontDiagnostics {

    /**
     * Captures a NightFront-prefixed name after "Item: ", "Trigger: " or "Category: "; for
     * "Starting Category: NightFront, Item: NightFrontUpdateInstruction" it matches twice, and
     * callers skip the bare "NightFront" category so the last other match becomes the item name.
     */
    private val namedItemRegex = Regex("""(?:Item|Trigger|Category): (NightFront\w*)""")

    /** Excerpt lines shown across all findings, so the report never grows unbounded; each finding shows at most 40. */
    private const val MAX_EXCERPT_LINES_TOTAL = 300

    /** NightFront's Update and Replan instruction classes with their display names. */
    private val updateInstructionNames =
        listOf("NightFrontUpdateInstruction" to "Nightly Update", "NightFrontReplanInstruction" to "Replan")

    /** One triage finding before it is joined with the rest of its kind. */
    private data class Occurrence(
        val kind: FindingKind,
        val signature: String,
        val summary: String,
        val at: LocalDateTime?,
        val lines: List<String>,
        val meaning: String,
        val weight: Int = 1,
        val ninaReason: List<String> = emptyList(),
    )

    /**
     * Result of foldErrorExcerpt: the NINA reason text to show, plus the entries it used up, which
     * are then kept out of the "other errors" tally.
     */
    private class ErrorExcerpt(
        val lines: List<String>,
        val folded: List<LogEntry2>,
    )

    /**
     * Needs ctx to describe the same files, since process names, rotation order, spans, night
     * dates and unclosed counts all come from it; files that ctx does not know are still read,
     * under a "file:" label.
     */
    fun analyze(files: List<FileStreamSource>, scrub: ScrubHints, ctx: NinaLogParseResult): NightFrontDiagnosticsReport {
        // Maps each file name to its process name and to its rotation index within that process,
        // for sorting and labelling below.
        val labelByFile = HashMap<String, String>()
        val orderByFile = HashMap<String, Int>()
        for (process in ctx.processes) {
            process.files.forEachIndexed { rotation, file ->
                labelByFile[file] = process.name
                orderByFile[file] = rotation
            }
        }

        // Reads the files grouped by process name and in rotation order; unknown files get the key
        // "~", which puts them after any process name that starts with a lower character, and they
        // are ordered by name length.
        val orderedFiles = files.sortedWith(
            compareBy<FileStreamSource> { labelByFile[it.name] ?: "~" }
                .thenBy { orderByFile[it.name] ?: it.name.length }
        )

        // maxCounts holds, for each dedupKey, the highest count found in any single file read so
        // far.
        val maxCounts = HashMap<String, Int>()
        val occurrences = mutableListOf<LogEntry2>()
        // Set by any successful plugin load, not only NightFront's; formatReport uses it to tell
        // whether the logs include NINA start-up.
        var sawPluginLoad = false

        for (f in orderedFiles) {
            val label = labelByFile[f.name] ?: ("file:" + f.name)
            val countsInFile = HashMap<String, Int>()

            // A 64 KiB buffer is used, and use closes the reader even if parsing throws.
            BufferedReader(InputStreamReader(f.opener(), StandardCharsets.UTF_8), 65536).use { reader ->
                LogParser.parseStream(label, f.name, reader) { e ->
                    if (!sawPluginLoad && e.source == "PluginLoader.cs" &&
                        e.message.startsWith("Successfully loaded plugin ")
                    ) {
                        sawPluginLoad = true
                    }
                    // An entry is kept only while its count in this file exceeds the best count
                    // from earlier files, so lines repeated in overlapping files are not counted
                    // twice: if key K appears 2 times in the first file and 3 in the second, the
                    // first file adds 2 and the second adds only its third.
                    if (isInteresting(e)) {
                        val key = e.dedupKey
                        val n = (countsInFile[key] ?: 0) + 1
                        countsInFile[key] = n
                        if (n > (maxCounts[key] ?: 0)) occurrences.add(e)
                    }
                }
            }

            // maxCounts is updated only after the whole file is read, so the comparison above
            // always uses earlier files and never counts within the same file.
            for ((key, count) in countsInFile) {
                if (count > (maxCounts[key] ?: 0)) {
                    maxCounts[key] = count
                }
            }
        }

        // The dedupKey tie-break keeps the order stable for entries with equal timestamps, which
        // the 1-second folding and the backward walk in foldErrorExcerpt rely on.
        occurrences.sortWith(compareBy<LogEntry2> { it.timestamp }.thenBy { it.dedupKey })

        val occs = mutableListOf<Occurrence>()
        // Entries absorbed into a finding, so they are left out of the other-errors count further
        // down.
        val foldedIntoOcc = HashSet<LogEntry2>()

        // groupBy keeps the time order inside each process, so run holds one process's entries in
        // time order.
        for (run in occurrences.groupBy { it.processId }.values) {
            for ((ix, head) in run.withIndex()) {
                val occ = toOccurrence(head) ?: continue

                // Folds SequenceItem RunErrorBehavior lines logged within 1000 ms after the head
                // into its excerpt; the scan stops at the first later entry beyond that gap, and
                // entries of other kinds inside the window are skipped but do not end it.
                val foldedLines = mutableListOf<LogEntry2>()
                for (j in ix + 1 until run.size) {
                    val nxt = run[j]
                    val gap = Duration.between(head.timestamp, nxt.timestamp).toMillis()
                    if (gap > 1000) break
                    if (!(nxt.member == "RunErrorBehavior" && nxt.source == "SequenceItem.cs")) continue
                    foldedLines.add(nxt)
                }
                foldedIntoOcc.addAll(foldedLines)

                // Only ERROR findings look for a NINA cause; for flats or rotation failures the
                // excerpt's reason also splits the signature, so failures with different causes
                // become separate findings.
                val excerpt = if (occ.kind == FindingKind.ERROR) foldErrorExcerpt(run, ix) else null
                if (excerpt != null) foldedIntoOcc.addAll(excerpt.folded)

                occs.add(
                    occ.copy(
                        signature = if (excerpt == null) occ.signature
                        else occ.signature + "|" + normalizeMessage(excerpt.lines.first()),
                        lines = occ.lines + foldedLines.flatMap { it.linesWithHeader },
                        ninaReason = excerpt?.lines ?: emptyList(),
                    )
                )
            }
        }

        // These extra occurrences come from the deduplicated entries and from ctx rather than from
        // single log lines, so they get no folding.
        occs.addAll(findContainerIssues(occurrences))
        occs.addAll(pluginVersionChanges(occurrences))
        occs.addAll(findUnfinishedActivity(ctx))

        // Counts how often each date appears in nightDates, leaving out processes flagged
        // SIMULATOR; describeNights reports these counts as LIGHT frames completed.
        val nightCounts = ctx.processes.filter { CalibrationMode.SIMULATOR !in it.flags }
            .flatMap { it.nightDates }
            .groupingBy { it }
            .eachCount()

        val droppedExcerptLines = mutableListOf<String>()
        // Occurrences with the same kind and signature become one finding; groups are ordered by
        // their earliest time, with a missing time treated as LocalDateTime.MIN so such a group
        // comes first, and then by signature.
        val deduped = occs.groupBy { it.kind to it.signature }.values
            .sortedWith(
                compareBy<List<Occurrence>> { it.minOf { o -> o.at ?: LocalDateTime.MIN } }
                    .thenBy { it.first().signature }
            )

        val findings = mutableListOf<DiagnosticFinding>()
        var excerptBudget = MAX_EXCERPT_LINES_TOTAL
        for (group in deduped) {
            // The representative is the earliest occurrence, and one with no time is picked only
            // if no other has a time; its lines, summary and reason stand for the whole group.
            val rep = group.minWith(compareBy<Occurrence, LocalDateTime?>(nullsLast(naturalOrder())) { it.at })
            val times = group.mapNotNull { it.at }
            val nights = times.map { NightDate.observingNight(it) }.distinct().sorted()
            // Lines longer than 400 characters are cut to 400 and marked with " …".
            val allLines = rep.lines.map { s -> if (s.length > 400) s.take(400) + " …" else s }
            // Each finding shows at most 40 lines and no more than the budget has left: with 25
            // left and 60 lines, 25 are shown, 35 are counted as omitted, and later findings show
            // none.
            val maxForThis = min(40, excerptBudget).coerceAtLeast(0)
            val shown = allLines.take(maxForThis)
            droppedExcerptLines.addAll(allLines.drop(maxForThis))
            excerptBudget -= shown.size

            // count sums the weights, so an unclosed-start occurrence counts once for each start
            // it covers.
            findings.add(
                DiagnosticFinding(
                    kind = rep.kind,
                    summary = LogRedactor.sanitize(rep.summary, scrub),
                    count = group.sumOf { it.weight },
                    first = times.minOrNull(),
                    last = times.maxOrNull(),
                    nights = nights,
                    meaning = LogRedactor.sanitize(describeNights(rep, nights, nightCounts), scrub),
                    excerpt = shown.map { LogRedactor.sanitize(it, scrub) },
                    ninaReason = rep.ninaReason.map { LogRedactor.sanitize(if (it.length > 400) it.take(400) + " …" else it, scrub) },
                )
            )
        }

        // Every ERROR or WARNING that neither became a finding nor was folded into one is only
        // tallied, and is never excerpted.
        val rest = occurrences.filter {
            (it.level == "ERROR" || it.level == "WARNING") && it !in foldedIntoOcc && toOccurrence(it) == null
        }
        val errCount = rest.count { it.level == "ERROR" }
        val warnCount = rest.count { it.level == "WARNING" }
        // Lists the top three sources by count, with ties broken by source name.
        val topSources = rest.groupingBy { it.source }.eachCount()
            .entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(3).map { it.key to it.value }

        // Active nights come from span start times only, so a night that has only log lines but no
        // spans is not counted.
        val activeNights = ctx.processes.flatMap { process ->
            process.spans.map { NightDate.observingNight(it.start) }
        }.distinct().sorted()

        val fileNames = files.map { LogRedactor.sanitize(it.name, scrub) }.sorted()
        // Sorted numerically by versionComparator, so "1.10" comes after "1.9".
        val ninaVersions = ctx.processes.mapNotNull { it.ninaVersion }.distinct().sortedWith(versionComparator)

        val pluginVersions = pluginUsage(occurrences)

        val context = DiagnosticsContext(
            files = fileNames,
            ninaVersions = ninaVersions,
            pluginVersions = pluginVersions,
            startupLogged = sawPluginLoad,
            firstNight = activeNights.firstOrNull(),
            lastNight = activeNights.lastOrNull(),
            nightsWithActivity = activeNights.size,
        )
        return NightFrontDiagnosticsReport(
            context = context,
            findings = findings,
            otherErrors = errCount,
            otherWarnings = warnCount,
            otherTopSources = topSources,
            excerptLinesOmitted = droppedExcerptLines.size,
        )
    }

    /**
     * Filter applied while streaming: every entry it rejects is gone before classification, so any
     * line that a later step searches for must pass here, which is why sky flat, rotator and
     * SkyFlat.cs lines are kept.
     */
    private fun isInteresting(e: LogEntry2): Boolean {
        if (e.level == "ERROR" || e.level == "WARNING") return true
        if (e.source.startsWith("NightFront")) return true
        if (e.message.startsWith("NightFront:")) return true
        if (e.source == "PluginLoader.cs" && e.message.startsWith("Successfully loaded plugin NightFront ")) return true
        if (e.source == "SequenceItem.cs" && e.message.contains("Item: NightFrontContainer")) return true
        if (e.source == "SequenceItem.cs" && e.message.startsWith("Starting Category: NightFront, Item: NightFront")) return true
        // Starting lines of sky flat or mechanical rotator items are kept so that foldErrorExcerpt
        // can find where the inner item began.
        if (e.source == "SequenceItem.cs" && e.message.startsWith("Starting ") && isFlatOrRotatorItem(e.message)) return true
        if (e.source == "SkyFlat.cs" && (e.message.startsWith("Determining Sky Flat Exposure Time") || exposureTooRegex.containsMatchIn(e.message))) return true
        if (e.source == "SequenceTrigger.cs" && e.message.contains("Trigger: NightFront")) return true
        return false
    }

    private val exposureTooRegex = Regex("""^Exposure too (?:dim|bright) at """)

    private fun fromNightFrontSource(e: LogEntry2): Boolean = e.source.startsWith("NightFront")

    /**
     * True if the source is NightFront's, the message has a "NightFront:" prefix or names a
     * NightFront item, trigger or category, or any continuation line mentions the plugin's
     * namespace, whatever its letter case.
     */
    private fun hasNightFrontReference(e: LogEntry2): Boolean =
        fromNightFrontSource(e) || e.message.startsWith("NightFront:") ||
            namedItemRegex.containsMatchIn(e.message) ||
            e.continuation.any { it.contains("SampleDev.NINA.Nightfront", ignoreCase = true) }

    private fun isFlatOrRotatorItem(s: String) =
        skyFlatRegex.containsMatchIn(s) || rotatorMoveRegex.containsMatchIn(s)
    private val skyFlatRegex = Regex("""\b(?:SkyFlat|TrainedFlatExposure)\b""")
    private val rotatorMoveRegex = Regex("""Item: MoveRotatorMechanical\b""")

    /**
     * Returns null for entries that are not findings; the order of the checks makes the declined
     * and no-plan messages win at any log level, while other entries qualify only at ERROR or
     * WARNING with a NightFront reference.
     */
    private fun toOccurrence(e: LogEntry2): Occurrence? {
        val genericProblem = e.level == "ERROR" || e.level == "WARNING"

        val kind = when {
            replanDeclinedRegex.containsMatchIn(e.message) -> FindingKind.REPLAN_DECLINED
            noPlanAppliedRegex.containsMatchIn(e.message) -> FindingKind.NO_PLAN_APPLIED
            genericProblem && hasNightFrontReference(e) ->
                if (e.level == "ERROR") FindingKind.ERROR else FindingKind.WARNING
            else -> return null
        }

        // Keeps the last NightFront name other than the bare category, so the item wins over the
        // "Category: NightFront" that comes before it.
        var itemName: String? = null
        for (m in namedItemRegex.findAll(e.message)) {
            val n = m.groupValues[1]
            if (n != "NightFront") itemName = n
        }
        // The first non-blank continuation line that is not a stack frame is taken as the
        // exception line, normally "Type: message".
        val exceptionLine = e.continuation.firstOrNull { it.isNotBlank() && !it.trimStart().startsWith("at ") }?.trim()
        // Strips a trailing "-", which NINA leaves when the failure text after the item name is
        // empty.
        val problem = e.message.trim().removeSuffix("-").trim()

        // For "Category: NightFront, Item: NightFrontUpdateInstruction - Timeout" the summary is
        // "Nightly Update failed — Timeout", followed by ": " and the exception line if there is
        // one.
        val summary = buildString {
            when (itemName) {
                "NightFrontUpdateInstruction" -> append("Nightly Update failed")
                "NightFrontReplanInstruction" -> append("Replan failed")
                // With no item name, the message minus its "NightFront:" prefix is used, or the
                // source and member if nothing is left.
                null -> append(problem.removePrefix("NightFront:").trim().ifEmpty { "${e.source} ${e.member}" })
                else -> append("$itemName failed")
            }
            // Detail is appended only when the message has more than the bare item or trigger
            // name; the text after "<item> - " is used, or the whole problem if that separator is
            // missing.
            if (itemName != null && problem.isNotEmpty() && !problem.endsWith("Item: $itemName") && !problem.endsWith("Trigger: $itemName")) {
                append(" — ").append(problem.substringAfter("$itemName - ", problem))
            }
            if (exceptionLine != null) append(": ").append(exceptionLine)
        }

        // The signature joins source, member, item, exception type and normalized message; the
        // message part is used only when no item is named, so failures of one item with the same
        // exception type merge into one finding whatever their text says.
        val signature = listOf(
            e.source,
            e.member,
            itemName ?: "",
            exceptionLine?.substringBefore(':') ?: "",
            normalizeMessage(if (itemName == null) problem else ""),
        ).joinToString("|")

        // The kind is checked before the item, and the item before a stack frame that names the
        // instruction's Execute method.
        val meaning = when {
            kind == FindingKind.REPLAN_DECLINED ->
                "The plugin declined to replan, for the reason it logged; the night continued on the plan already in place."
            kind == FindingKind.NO_PLAN_APPLIED ->
                "No new plan was applied; the night continued on whatever the NightFront container already held."
            itemName == "NightFrontUpdateInstruction" -> UPDATE_FAILED_TEXT
            e.continuation.any { it.contains("NightFrontUpdateInstruction.Execute") } -> UPDATE_FAILED_TEXT
            itemName == "NightFrontReplanInstruction" -> REPLAN_FAILED_TEXT
            e.continuation.any { it.contains("NightFrontReplanInstruction.Execute") } -> REPLAN_FAILED_TEXT
            else -> "NightFront logged this; the log does not say what it meant for the night."
        }

        return Occurrence(kind, signature, summary, e.timestamp, e.linesWithHeader, meaning)
    }

    private val replanDeclinedRegex = Regex("""^NightFront: not replanning""")
    /**
     * Both patterns are anchored at the message start, so the "NightFront:" prefix must come
     * first.
     */
    private val noPlanAppliedRegex = Regex(
        """^NightFront: (?:.*(?:produced no plan|EMPTIED the container|emptied the container|was cancelled before it finished))"""
    )

    private const val REPLAN_FAILED_TEXT =
        "The Replan failed; the night continued on the plan already in place."
    private const val UPDATE_FAILED_TEXT =
        "The Nightly Update failed, so no NightFront plan was applied; the night ran on whatever the NightFront container already held."

    /**
     * Matched against continuation lines, where the plugin reports that its inner flats or
     * rotation step did not finish.
     */
    private val flatsUnfinishedRegex = Regex("""NightFront: (?:capturing calibration flats|rotating to the next calibration angle) did not finish \(status """)

    /**
     * For a NightFront flats or rotation failure, walks back to the item's start line and
     * picks up the NINA error that caused it, with the sky flat lines that explain it.
     */
    private fun foldErrorExcerpt(run: List<LogEntry2>, index: Int): ErrorExcerpt? {
        // Works only for ERRORs whose continuation carries that message and that name a NightFront
        // item; in every other case it returns null.
        val flatsFailure = run[index]
        val isFlatFailure = flatsFailure.continuation.any { flatsUnfinishedRegex.containsMatchIn(it) }
        if (!isFlatFailure) return null
        var flatsItem: String? = null
        for (m in namedItemRegex.findAll(flatsFailure.message)) {
            val n = m.groupValues[1]
            if (n != "NightFront") flatsItem = n
        }
        val flatsItemName = flatsItem ?: return null
        val flatsName = "Starting Category: NightFront, Item: $flatsItemName"

        // The failure text decides whether the inner item to search for is a sky flat or a
        // mechanical rotator move.
        val unfinishedFlatsRegex = if (flatsFailure.continuation.any { it.contains("capturing calibration flats did not finish") })
            skyFlatRegex else rotatorMoveRegex

        var block: LogEntry2? = null
        var flatsTime: LogEntry2? = null
        var darkTime: LogEntry2? = null
        val runline = mutableListOf<LogEntry2>()
        var inSameInstruction = false

        // Walks back in time from the failure; the first hit of the item's own Starting line ends
        // the walk, and if no NINA error was found by then the result is null.
        var j = index - 1
        while (j >= 0) {
            val e = run[j]
            j--
            if (e.source == "SequenceItem.cs" && e.message.trimEnd() == flatsName) {
                val b = block ?: return null
                val reason = exceptionMessage(b) ?: return null
                return ErrorExcerpt(
                    lines = listOfNotNull(reason, flatsTime?.message?.trim(), darkTime?.message?.trim()),
                    folded = listOf(b) + runline,
                )
            }
            // Once the inner item's Starting line has been passed, all earlier entries up to the
            // outer start belong to that instruction's setup and are skipped.
            if (e.source == "SequenceItem.cs" && e.message.startsWith("Starting ") &&
                unfinishedFlatsRegex.containsMatchIn(e.message)
            ) {
                inSameInstruction = true
            }
            if (inSameInstruction) continue
            // Until the NINA error is found, RunErrorBehavior lines logged after it are collected
            // so they are folded in too.
            if (block == null && e.source == "SequenceItem.cs" && e.member == "RunErrorBehavior") {
                runline.add(e)
                continue
            }
            // The NINA error must be an ERROR from Run that itself has no NightFront reference and
            // that names the inner item.
            if (block == null && e.source == "SequenceItem.cs" && e.level == "ERROR" && e.member == "Run" &&
                !hasNightFrontReference(e) && unfinishedFlatsRegex.containsMatchIn(e.message)
            ) {
                block = e; continue
            }
            // After the error, the nearest earlier exposure-time and "too dim/bright" SkyFlat
            // lines are taken once each to explain it.
            if (block != null && flatsTime == null && e.source == "SkyFlat.cs" && e.message.startsWith("Determining Sky Flat Exposure Time")) {
                flatsTime = e; continue
            }
            if (block != null && darkTime == null && e.source == "SkyFlat.cs" && exposureTooRegex.containsMatchIn(e.message)) {
                darkTime = e
            }
        }

        // Reached when the start of the run comes before the item's Starting line.
        return null
    }

    /**
     * Matches a .NET-style exception header such as "System.InvalidOperationException: "; the
     * backtick allows generic type names.
     */
    private val exceptionHeaderRegex = Regex("""^[\w.`]+(?:Exception|Error):\s*""")
    /**
     * Returns the exception message from the header line plus any wrapped lines, stopping at the
     * first stack frame or "---" separator, joined with spaces; returns null if the first
     * non-blank line is not a header or the text is empty.
     */
    private fun exceptionMessage(e: LogEntry2): String? {
        val lines = e.continuation.dropWhile { it.isBlank() }
        val first = lines.firstOrNull()?.trim() ?: return null
        val match = exceptionHeaderRegex.find(first) ?: return null
        val text = mutableListOf(first.substring(match.range.last + 1).trim())
        for (raw in lines.drop(1)) {
            val s = raw.trim()
            if (s.startsWith("at ") || s.startsWith("---")) break
            text.add(s)
        }
        return text.filter { it.isNotEmpty() }.joinToString(" ").takeIf { it.isNotEmpty() }
    }

    private val quotedTextRegex = Regex("""'[^']*'|"[^"]*"""")
    private val digitsRegex = Regex("""\d+""")
    /**
     * Makes messages that differ only in quoted names or numbers compare equal: "Target 'M31'
     * failed after 3 tries" becomes "Target '…' failed after # tries".
     */
    private fun normalizeMessage(s: String) =
        s.replace(quotedTextRegex, "'…'").replace(digitsRegex, "#")

    /** A container's Starting line, with the number of items it holds. */
    private val containerItemsRegex = Regex("""Item: NightFrontContainer, Items: (\d+)""")

    /** Starts of the same trigger within the window that count as a loop. */
    private const val TRIGGER_LOOP_THRESHOLD = 6
    /**
     * 600 seconds, the 10 minutes named in the finding summary.
     */
    private const val TRIGGER_LOOP_WINDOW_SECONDS = 600L
    private val triggerNameRegex = Regex("""Trigger: (NightFront\w*)""")

    /**
     * Every container Starting line with zero items gives its own occurrence, all with one
     * signature so they merge into one finding.
     */
    private fun findContainerIssues(list: List<LogEntry2>): List<Occurrence> {
        val found = mutableListOf<Occurrence>()

        for (e in list) {
            if (e.source != "SequenceItem.cs" || !e.message.startsWith("Starting ")) continue
            val m = containerItemsRegex.find(e.message) ?: continue
            // toIntOrNull skips an item count too long to fit an Int.
            val items = m.groupValues[1].toIntOrNull() ?: continue
            if (items == 0) {
                found.add(
                    Occurrence(
                        kind = FindingKind.EMPTY_CONTAINER,
                        signature = "Items: 0",
                        summary = "The NightFront container started with no targets in it",
                        at = e.timestamp,
                        lines = e.linesWithHeader,
                        meaning = "Nothing NightFront planned was imaged while this container ran.",
                    )
                )
            }
        }

        // Trigger starts are grouped by process and trigger name; starts whose name cannot be read
        // get an empty name and are skipped.
        val starts = list.filter { it.source == "SequenceTrigger.cs" && it.message.startsWith("Starting ") && it.level != "ERROR" }
        val groupedByProcessId = starts.groupBy { it.processId to (triggerNameRegex.find(it.message)?.groupValues?.get(1) ?: "") }
        for ((key, runs) in groupedByProcessId) {
            val name = key.second
            if (name.isEmpty()) continue
            // Greedy windows: from start i, j grows while the next start is within 600 s of start
            // i; starts at 0, 100, …, 500 s and 700 s give one finding of 6 starting at 0, after
            // which the scan resumes at 700 s.
            var i = 0
            while (i < runs.size) {
                var j = i
                while (j + 1 < runs.size &&
                    Duration.between(runs[i].timestamp, runs[j + 1].timestamp).seconds <= TRIGGER_LOOP_WINDOW_SECONDS
                ) {
                    j++
                }
                val count = j - i + 1
                if (count >= TRIGGER_LOOP_THRESHOLD) {
                    found.add(
                        Occurrence(
                            kind = FindingKind.TRIGGER_LOOP,
                            signature = name,
                            summary = "$name fired $count times within 10 minutes",
                            at = runs[i].timestamp,
                            lines = runs.subList(i, j + 1).flatMap { it.linesWithHeader },
                            meaning = "A trigger firing this often is likely looping; each firing runs its actions again.",
                        )
                    )
                    // After a reported loop the scan skips past its window, so one burst is not
                    // reported again from each later start.
                    i = j + 1
                } else {
                    i++
                }
            }
        }

        return found
    }

    /** Every `PluginLoader` "Successfully loaded plugin NightFront …" line, as (entry, version). */
    private val pluginLoadedRegex = Regex("""^Successfully loaded plugin NightFront version (\S+)""")

    /**
     * Pairs each NightFront load line with its version; the source check keeps other components'
     * lines out.
     */
    private fun pluginLoads(list: List<LogEntry2>): List<Pair<LogEntry2, String>> = list.mapNotNull { e ->
        if (e.source != "PluginLoader.cs") return@mapNotNull null
        val m = pluginLoadedRegex.find(e.message) ?: return@mapNotNull null
        e to m.groupValues[1]
    }

    /**
     * Gives each loaded version its first and last load time; min and max cannot fail because
     * groupBy never makes empty groups.
     */
    private fun pluginUsage(list: List<LogEntry2>): List<PluginVersionSeen> {
        val runLoads = pluginLoads(list).groupBy(
            keySelector = { it.second },
            valueTransform = { it.first.timestamp }
        ).map { (version, times) -> PluginVersionSeen(version, times.min(), times.max()) }

        val loadedVersions = runLoads.map { it.version }.toSet()
        // Versions that appear only in the log-plugin's own version line, and never in a load
        // line, are added with loadLogged false.
        val settingsSeen = mutableMapOf<String, MutableList<LocalDateTime>>()
        for (e in list) {
            val m = logPluginVersionRegex.find(e.message) ?: continue
            val v = m.groupValues[1]
            if (v in loadedVersions) continue
            settingsSeen.getOrPut(v) { mutableListOf() }.add(e.timestamp)
        }
        val rest = settingsSeen.map { (v, times) -> PluginVersionSeen(v, times.min(), times.max(), loadLogged = false) }
        // Both kinds are merged and ordered by the time each version was first seen.
        return (runLoads + rest).sortedBy { it.firstLoaded }
    }

    /**
     * Regex.escape makes the fixed prefix match literally, apostrophe included.
     */
    private val logPluginVersionRegex = Regex("""^${Regex.escape("NightFront: NightFront Save Night's Log plugin version: ")}(\S+)""")

    /** A NightFront plugin version that changed within one NINA process. */
    private fun pluginVersionChanges(list: List<LogEntry2>): List<Occurrence> {
        val result = mutableListOf<Occurrence>()
        // Only the first version change in each process is reported, with both load lines as its
        // excerpt and the time of the second load.
        for (loads in pluginLoads(list).groupBy { it.first.processId }.values) {
            val first = loads.zipWithNext().firstOrNull { (a, b) -> a.second != b.second } ?: continue
            result.add(
                Occurrence(
                    kind = FindingKind.PLUGIN_VERSION_CHANGED,
                    signature = first.first.second + "→" + first.second.second,
                    summary = "NightFront plugin ${first.first.second} then ${first.second.second} in one NINA run",
                    at = first.second.first.timestamp,
                    lines = first.first.first.linesWithHeader + first.second.first.linesWithHeader,
                    meaning = "The plugin changed under a running NINA; restart NINA so the sequence runs one version.",
                )
            )
        }
        return result
    }

    /**
     * Reports Update or Replan spans marked INTERRUPTED, and starts counted as unclosed in the
     * process stats; spans of any other class are skipped.
     */
    private fun findUnfinishedActivity(ctx: NinaLogParseResult): List<Occurrence> {
        val found = mutableListOf<Occurrence>()

        for (process in ctx.processes) {
            for (span in process.spans) {
                val label = updateInstructionNames.find { it.first == span.nodeClass }?.second ?: continue
                if (span.outcome == SpanOutcome.INTERRUPTED) {
                    found.add(
                        Occurrence(
                            kind = FindingKind.UNFINISHED_UPDATE_OR_REPLAN,
                            signature = span.nodeClass,
                            summary = "$label was interrupted before it finished",
                            at = span.start,
                            lines = listOf(
                                "${span.start} Starting ${span.nodeClass} … interrupted at ${span.end} (its container ended, or the sequence run was cancelled)",
                            ),
                            meaning = "It did not finish, so it may not have applied a plan.",
                        )
                    )
                }
            }
            for ((node, label) in updateInstructionNames) {
                // Unclosed starts are looked up under "Item:" plus the class name; they have no
                // time, and their weight carries how many there were.
                val unclosed = process.stats.unclosedByClass["Item:$node"] ?: 0
                if (unclosed == 0) continue
                found.add(
                    Occurrence(
                        kind = FindingKind.UNFINISHED_UPDATE_OR_REPLAN,
                        signature = "$node#unclosed",
                        summary = "$label started and never logged an end",
                        at = null,
                        lines = listOf("(${process.files.joinToString()}: $unclosed $node start(s) with no Finishing or failure line)"),
                        meaning = "NINA stopped (or the log ended) while it was running; no plan from it can be assumed.",
                        weight = unclosed,
                    )
                )
            }
        }
        return found
    }

    private fun describeNights(
        occ: Occurrence,
        nights: List<LocalDate>,
        counts: Map<LocalDate, Int>,
    ): String {
        // Appends the frame counts from analyze for the nights the finding spans; with two nights
        // counting 12 and 0 it ends "LIGHT frames completed on those nights (<first>: 12;
        // <second>: 0)."
        if (nights.isEmpty()) return occ.meaning
        val perNight = nights.joinToString("; ") { "${it}: ${counts[it] ?: 0}" }
        val quantified = occ.meaning + " LIGHT frames completed that night ($perNight)."
        return if (nights.size > 1) quantified.replace("that night", "on those nights") else quantified
    }

    /**
     * Shows the version, whether its load was logged or it was only seen in use, and its first
     * date, plus a last date when that differs.
     */
    private fun describePluginVersion(y: PluginVersionSeen): String =
        "${y.version} (${if (y.loadLogged) "loaded" else "in use"} ${y.firstLoaded.toLocalDate()}" +
            (if (y.lastLoaded.toLocalDate() != y.firstLoaded.toLocalDate()) " to ${y.lastLoaded.toLocalDate()}" else "") + ")"

    private fun describeSourceCount(pair: Pair<String, Int>): String {
        val (source, count) = pair
        return "$source $count"
    }

    private val versionComparator: Comparator<String> = Comparator { a, b -> compareVersions(a, b) }

    /**
     * Compares dot-separated parts as numbers; missing or non-numeric parts count as 0, so "1.2"
     * equals "1.2.0" and "1.10" sorts after "1.9".
     */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        val n = maxOf(x.size, y.size)
        for (i in 0 until n) {
            val cmp = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
            if (cmp != 0) return cmp
        }
        return 0
    }

    private val timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * The whole text is run through LogRedactor again at the end, so even lines built here from
     * report fields are scrubbed.
     */
    fun formatReport(report: NightFrontDiagnosticsReport, now: LocalDateTime, hints: ScrubHints): String = buildString {
        val ctxInfo = report.context
        appendLine("NightFront diagnostics report")
        appendLine("Generated ${now.format(timestampFormat)} (local time) from ${ctxInfo.files.size} NINA log file(s).")
        appendLine("NightFront has not sent this report anywhere. Send it yourself, by any means you like.")
        appendLine()
        appendLine("NINA version(s): " + (ctxInfo.ninaVersions.takeIf { it.isNotEmpty() } ?: listOf("not stated")).joinToString(", "))
        // No version but a logged plugin load means start-up is in the logs and NightFront was not
        // loaded; with neither, the version cannot be known.
        val pluginsText = when {
            ctxInfo.pluginVersions.isNotEmpty() -> ctxInfo.pluginVersions.joinToString(", ") { describePluginVersion(it) }
            ctxInfo.startupLogged -> "not loaded in these logs"
            else -> "not stated in these logs (NINA logs it at start-up, which these logs do not include)"
        }
        appendLine("NightFront plugin version(s): " + pluginsText)
        appendLine(
            "Nights covered: " + if (ctxInfo.firstNight == null) "none"
            else "${ctxInfo.firstNight} to ${ctxInfo.lastNight} (${ctxInfo.nightsWithActivity} night(s) with sequencer activity)"
        )
        appendLine("Log files read:")
        for (nm in ctxInfo.files) appendLine("  $nm")
        appendLine("Scrubbed before display: home folders, machine names, equipment serial numbers, site coordinates and elevation, keys and tokens, email addresses.")
        appendLine()
        if (report.isFindingsEmpty) {
            appendLine("Findings: none. No NightFront errors or anomalies were found in these logs.")
        } else {
            appendLine("Findings (${report.findings.size}):")
            for ((n, f) in report.findings.withIndex()) {
                appendLine()
                appendLine("${n + 1}. ${f.kind.label}: ${f.summary}")
                // Shows only the first time when the last is missing or the same, and notes when
                // the log gave no time.
                val window = when {
                    f.first == null -> "time not stated in the log"
                    f.last != null && f.last != f.first -> "first ${f.first.format(timestampFormat)}, last ${f.last.format(timestampFormat)}"
                    else -> "first ${f.first.format(timestampFormat)}"
                }
                appendLine("   Count: ${f.count}; $window")
                if (f.nights.isNotEmpty()) appendLine("   Night(s): " + f.nights.joinToString(", "))
                appendLine("   What it meant: ${f.meaning}")
                if (f.excerpt.isNotEmpty()) {
                    appendLine("   Excerpt (first occurrence):")
                    for (line in f.excerpt) appendLine("     $line")
                }
                if (f.ninaReason.isNotEmpty()) {
                    // The first reason line goes next to the label and any further lines are
                    // indented below it.
                    appendLine("   NINA's reason: ${f.ninaReason.first()}")
                    for (line in f.ninaReason.drop(1)) appendLine("     $line")
                }
            }
        }
        appendLine()
        // The three busiest sources from analyze are listed only when there are any; otherwise the
        // sentence ends after the warning count.
        val otherSourcesText = report.otherTopSources.joinToString(", ") { describeSourceCount(it) }
        appendLine(
            "Other NINA errors and warnings (not NightFront's, not excerpted): ${report.otherErrors} error(s), " +
                "${report.otherWarnings} warning(s)" + if (otherSourcesText.isEmpty()) "." else "; most from $otherSourcesText."
        )
        if (report.excerptLinesOmitted > 0) {
            appendLine("(${report.excerptLinesOmitted} excerpt line(s) left out to keep this report short.)")
        }
    }.let { LogRedactor.sanitize(it, hints) }

}
