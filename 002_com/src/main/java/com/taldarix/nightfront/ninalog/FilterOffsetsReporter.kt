/*
 * Turns the JSON offsets file next to a ledger into per-filter summaries, and then into readable
 * lines. readFilterOffsets finds the file through filterOffsetsPath and passes its text to
 * parseFilterOffsets, which picks one profile by latest activity and hands it to buildReport.
 * describeFilters then renders the resulting FilterOffsetsReport, using nextDueText and nightDate
 * for refresh dates. Commits are replayed in timestamp order, so a later commit overrides an
 * earlier one for the same filter. Every timestamp goes through parseTimestamp, which accepts ISO
 * instants, or local times without an offset read as UTC.
 */
package com.taldarix.nightfront.ninalog

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.comparisons.compareValues
import kotlin.io.path.nameWithoutExtension
import kotlinx.serialization.json.Json

/**
 * Reads NightFront's filter-offsets file that sits beside a ledger file and
 * describes the most recently active profile in plain terms: the committed
 * offset per filter, freshness, and commit trouble. Only ever reads the file;
 * a missing or unreadable file yields null.
 */
object FilterOffsetsReporter {
    /**
     * Lenient decoding that ignores unknown keys, so extra fields or relaxed JSON syntax in the
     * file do not fail the parse.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Example: a ledger at dir/ledger.json maps to dir/ledger.filter-offsets.json; only the last
     * extension is dropped, so a.b.json becomes a.b.filter-offsets.json.
     */
    fun filterOffsetsPath(ledgerPath: Path): Path =
        ledgerPath.resolveSibling("${ledgerPath.nameWithoutExtension}.filter-offsets.json")

    fun readFilterOffsets(ledgerPath: Path): FilterOffsetsReport? {
        val path = filterOffsetsPath(ledgerPath)
        return if (!Files.exists(path)) {
            null
        } else {
            // Any exception from reading or decoding, including malformed JSON, becomes null, so
            // callers cannot tell a bad file from a missing one.
            try {
                parseFilterOffsets(Files.readString(path, StandardCharsets.UTF_8))
            } catch (e: Exception) {
                null
            }
        }
    }

    fun parseFilterOffsets(text: String): FilterOffsetsReport? {
        // A leading byte-order mark is stripped before decoding; unlike readFilterOffsets,
        // exceptions from malformed text propagate from here.
        val document = json.decodeFromString(FilterOffsetsDocument.serializer(), text.removePrefix("\uFEFF"))
        // A profile with neither status entries nor commits is ignored even if it has runs; if
        // none remain there is nothing to report.
        val profiles = document.profiles.values.filter { it.status.isNotEmpty() || it.commits.isNotEmpty() }
        if (profiles.isEmpty()) return null
        // On equal latest activity, maxBy keeps the first profile in map order; otherProfiles
        // counts only the profiles kept by the filter above.
        val profile = profiles.maxBy(::latestActivity)
        return buildReport(profile, otherProfiles = profiles.size - 1)
    }

    /**
     * A profile with no parseable commit or run time counts as the epoch, so any dated profile
     * beats it.
     */
    private fun latestActivity(profile: FilterOffsetsProfile): Instant {
        val times = (profile.commits.mapNotNull { parseTimestamp(it.timestampUtc) } +
            profile.runs.mapNotNull { parseTimestamp(it.timestampUtc) })
        return times.maxOrNull() ?: Instant.EPOCH
    }

    private fun buildReport(profile: FilterOffsetsProfile, otherProfiles: Int): FilterOffsetsReport {
        // The sort is stable, so commits with equal or unparseable timestamps keep file order;
        // undated ones sort as the epoch and move to the front.
        val commits = profile.commits.sortedWith(CommitTimeComparator())

        val appliedStates = setOf("applied", "verified", "superseded")
        val failedStates = setOf("not-persisted", "changed-externally")
        val appliedCommits = commits.filter { it.state in appliedStates }

        // Reference filter: the first status entry naming one wins; otherwise
        // the reference filter of the most recently applied commit, then of the
        // most recent commit of any state.
        val referenceFilter = profile.status.firstNotNullOfOrNull { it.referenceFilter }
            ?: appliedCommits.lastOrNull()?.referenceFilter
            ?: commits.lastOrNull()?.referenceFilter

        // Applied commits set a filter's offset from the reference focus;
        // failed ones clear it and mark the filter.
        val offsets = mutableMapOf<String, Int>()
        val failedFilters = mutableSetOf<String>()
        for (commit in commits) {
            // Only applied and failed states take part in the replay; any other state, such as
            // abandoned, is skipped here but still counted as unlanded below.
            when (commit.state) {
                in appliedStates, in failedStates -> {}
                else -> continue
            }
            for (entry in commit.entries) {
                val name = entry.filter ?: continue
                // Entries for the commit's own reference filter are skipped, as their offset
                // relative to themselves is always measured from the same focus.
                if (name == commit.referenceFilter) continue
                if (commit.state in appliedStates) {
                    // Example: newFocusOffset 1250 with referenceFocusOffset 1200 records +50. A
                    // later applied commit overwrites the value and clears any failed mark.
                    offsets[name] = entry.newFocusOffset - commit.referenceFocusOffset
                    failedFilters.remove(name)
                } else {
                    // A later failed commit wins over an earlier applied one: the offset is
                    // dropped and the filter is reported as changed.
                    offsets.remove(name)
                    failedFilters.add(name)
                }
            }
        }

        // Keeps the newest parseable run time per filter; runs without a filter or with an
        // unreadable timestamp are dropped.
        val lastRunAt = mutableMapOf<String, Instant>()
        for (run in profile.runs) {
            val name = run.filter ?: continue
            val time = parseTimestamp(run.timestampUtc) ?: continue
            val known = lastRunAt[name]
            if (known == null || known.isBefore(time)) lastRunAt[name] = time
        }

        // Newest status per filter by evaluatedUtc; undated entries count as the epoch, and on
        // equal times the first in file order wins. Status for the report's reference filter is
        // left out.
        val latestStatus = profile.status
            .mapNotNull { status -> status.filter?.let { name -> name to status } }
            .filter { (name, _) -> name != referenceFilter }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, statuses) -> statuses.maxBy { parseTimestamp(it.evaluatedUtc) ?: Instant.EPOCH } }

        // A filter gets a row if it has a status, an offset or a failed mark; the set union
        // removes duplicates and the rows are sorted by name.
        val allFilters = (latestStatus.keys + offsets.keys + failedFilters).sorted()
        // Only confirmed groups anchored on the report's own reference filter pool filters into a
        // shared refresh unit.
        val confirmedGroups = profile.groups.orEmpty().filter { it.confirmed && it.referenceFilter == referenceFilter }

        val summaries = allFilters.map { name ->
            val status = latestStatus[name]
            val group = confirmedGroups.firstOrNull { name in it.members }
            // A grouped filter is judged with the group's other members that appear in this
            // report; an ungrouped filter forms a unit of one. The unit is settled only when every
            // member's latest status is ready and names no reference or the report's reference.
            val unitFilters = group?.members?.filter { it != referenceFilter && it in allFilters } ?: listOf(name)
            val unitSettled = unitFilters.all { member ->
                val memberStatus = latestStatus[member]
                memberStatus != null && memberStatus.status == "ready" &&
                    (memberStatus.referenceFilter == null || memberStatus.referenceFilter == referenceFilter)
            }
            // The newest bracket time across the unit drives a shared due date, so grouped filters
            // fall due together.
            val unitNewest = unitFilters.mapNotNull { latestStatus[it]?.newestBracketUtc }
                .mapNotNull { parseTimestamp(it) }
                .maxOrNull()
            CommittedFilterOffset(
                filter = name,
                committedSteps = offsets[name],
                status = status?.status,
                bracketsUsed = status?.bracketsUsed ?: 0,
                flags = status?.flags ?: emptyList(),
                lastMeasured = lastRunAt[name],
                changedInNina = name in failedFilters,
                unitSettled = unitSettled,
                unitNewestBracket = unitNewest,
            )
        }

        // Abandoned commits count as unlanded even though the offset replay above ignores them.
        val unlandedCommits = commits.count { it.state in setOf("not-persisted", "changed-externally", "abandoned") }
        return FilterOffsetsReport(referenceFilter, summaries, unlandedCommits, otherProfiles)
    }

    fun describeFilters(
        report: FilterOffsetsReport,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<String> {
        val lines = mutableListOf<String>()
        // Empty when no reference filter is known, so the heading then drops the relative clause.
        val anchor = report.referenceFilter?.let { " relative to $it" }.orEmpty()
        lines += "The NightFront plugin's bracketed measurements (its filter-offsets file beside this config)$anchor," +
            " with the instruction's default refresh of 7 observing nights" +
            " (a due date applies only while Manage filter offsets is on):"
        if (report.filters.isEmpty()) lines += "No filter has been measured yet."
        for (filter in report.filters) {
            // Null parts are dropped, so a filter with no status shows neither a state nor a
            // bracket count, and an unrecognised status string adds no state text.
            val parts = listOfNotNull(
                filter.committedSteps?.let { "committed ${formatSteps(it)} steps" }
                    ?: if (filter.changedInNina) "changed in NINA since the plugin's last commit" else "no offset committed yet",
                when (filter.status) {
                    "ready" -> "ready"
                    "insufficient" -> "not enough brackets yet"
                    "flagged" -> "flagged" + if (filter.flags.isEmpty()) "" else " (${filter.flags.joinToString(", ")})"
                    else -> null
                },
                if (filter.status != null) "${filter.bracketsUsed} bracket${if (filter.bracketsUsed == 1) "" else "s"} used" else null,
                filter.lastMeasured?.let { "last measured ${describeAge(now, it)}" },
                nextDueText(filter, now, zone),
            )
            lines += "${filter.filter}: ${parts.joinToString("; ")}"
        }
        if (report.unlandedCommits > 0) {
            val n = report.unlandedCommits
            lines += "$n write${if (n == 1) "" else "s"} to NINA's table never took hold (not saved, changed in NINA since, or abandoned) and ${if (n == 1) "is" else "are"} not counted above."
        }
        if (report.otherProfiles > 0) {
            val n = report.otherProfiles
            lines += "The file holds $n other NINA profile${if (n == 1) "" else "s"}; the most recently active is shown."
        }
        if (report.allFiltersResolved) {
            lines += "Every filter has a committed offset. In NINA, turn on Use filter offsets once and, at the same time, take the Autofocus after filter change trigger out of the sequence \u2014 it ignores offsets and would refocus right over them (taken out earlier, a filter change gets no refocus at all). Then flag the reference filter (usually L) as NINA's autofocus filter, so every autofocus runs through the filter with the most stars and NINA moves the focuser by the offset on every change, and turn Manage filter offsets off in the plugin's Options: measuring is done. Every few months, reverse that to re-check the offsets: unflag the reference filter, turn Manage back on, let the instruction bracket every filter, then flag it and turn Manage off again. NightFront's plugin never changes any of these switches."
        }
        return lines
    }

    /** Refresh-due text for a filter; null when no bracket time is known for a settled unit. */
    fun nextDueText(filter: CommittedFilterOffset, now: Instant, zone: ZoneId): String? {
        // An unsettled unit is due now whatever its bracket times.
        if (!filter.unitSettled) return "due now"
        val newest = filter.unitNewestBracket ?: return null
        // Example: a newest bracket at 02:00 local on the 10th belongs to night 9, so it is due on
        // night 16; on night 16 the text is due now, and on night 15 it reads next due with the
        // 16th.
        val due = nightDate(newest, zone).plusDays(7)
        if (!due.isAfter(nightDate(now, zone))) return "due now"
        return "next due " + DateTimeFormatter.ofPattern("MMM d", Locale.ROOT).format(due)
    }

    /** The observing-night date of an instant: hours before noon belong to the night before. */
    fun nightDate(instant: Instant, zone: ZoneId): LocalDate {
        val local = instant.atZone(zone).toLocalDateTime()
        // Example: 03:00 local on the 11th gives the 10th, while 12:00 or later stays on the 11th.
        return if (local.hour < 12) local.toLocalDate().minusDays(1) else local.toLocalDate()
    }

    /**
     * A missing or unparseable timestamp compares as the epoch.
     */
    private class CommitTimeComparator : Comparator<FilterOffsetsCommit> {
        override fun compare(a: FilterOffsetsCommit, b: FilterOffsetsCommit): Int =
            compareValues(parseTimestamp(a.timestampUtc) ?: Instant.EPOCH, parseTimestamp(b.timestampUtc) ?: Instant.EPOCH)
    }

    /**
     * Positive values get an explicit plus sign; zero prints as 0 and negatives keep their own
     * minus.
     */
    private fun formatSteps(steps: Int): String = if (steps > 0) "+$steps" else "$steps"

    private fun parseTimestamp(value: String?): Instant? {
        // Tries an ISO instant with a zone designator first, then a local date-time read as UTC;
        // null, blank or unparseable input yields null.
        if (value.isNullOrBlank()) return null
        return try {
            Instant.parse(value)
        } catch (e: Exception) {
            try {
                LocalDateTime.parse(value).toInstant(ZoneOffset.UTC)
            } catch (inner: Exception) {
                null
            }
        }
    }

    private fun describeAge(now: Instant, then: Instant): String {
        // toHours truncates toward zero, so 47 h 59 min reads as 47 h ago, 71 h reads as 2 days
        // ago, and a time less than an hour in the future reads as within the last hour.
        val hours = Duration.between(then, now).toHours()
        return when {
            hours < 0 -> "just now"
            hours < 1 -> "within the last hour"
            hours < 48 -> "$hours h ago"
            else -> "${hours / 24} days ago"
        }
    }
}
