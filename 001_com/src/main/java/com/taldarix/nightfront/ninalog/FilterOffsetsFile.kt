package com.taldarix.nightfront.ninalog

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import kotlin.io.path.nameWithoutExtension
import kotlinx.serialization.json.Json

/**
 * Reads the NightFront NINA plugin's filter-offsets file — `<config>.filter-offsets.json`
 * next to the NINA config — and summarizes it into a [LogFile].
 *
 * Commits that are `applied`, `verified` or `superseded` are settled and set a filter's
 * committed offset; `not-persisted` and `changed-externally` commits drop it again and mark
 * the filter as changed in NINA. The reference filter is taken from the status block, else
 * from the latest settled commit, else from the latest commit, and gets no row of its own.
 *
 * Only entries from the most recently active NINA profile (by latest commit/run
 * timestamp) are summarized; other profiles are counted.
 */
object FilterOffsetsFile {

    /**
     * Unknown keys are skipped so fields this reader does not model do not fail the decode;
     * isLenient also accepts loosely formatted JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** The sibling path the plugin persists to for [configPath] (`nina.json` → `nina.filter-offsets.json`). */
    fun filterOffsetsPath(configPath: Path): Path =
        configPath.resolveSibling(configPath.nameWithoutExtension + ".filter-offsets.json")

    /** The sibling filter-offsets file beside a NINA config path, or null if absent or unreadable. */
    fun read(configPath: Path): LogFile? {
        val path = filterOffsetsPath(configPath)
        if (!Files.exists(path)) return null
        return try {
            parse(Files.readString(path, StandardCharsets.UTF_8))
        } catch (_: Exception) {
            null // an unreadable file counts as absent
        }
    }

    /**
     * Summarizes the file content, or null when no profile has a status block or commits.
     */
    fun parse(text: String): LogFile? {
        val doc = json.decodeFromString(FilterOffsetsDocument.serializer(), text.removePrefix("\uFEFF"))
        // Profiles with neither a status block nor commits are dropped, so they are not counted as
        // other profiles either.
        val profiles = doc.profiles.values.filter { it.status.isNotEmpty() || it.commits.isNotEmpty() }
        if (profiles.isEmpty()) return null
        // A profile's activity is its latest commit or run timestamp; one with no parseable stamp
        // ranks at EPOCH, and on a tie maxBy keeps the first.
        val active = profiles.maxBy { p ->
            (p.commits.mapNotNull { parseInstant(it.timestampUtc) } + p.runs.mapNotNull { parseInstant(it.timestampUtc) })
                .maxOrNull() ?: Instant.EPOCH
        }
        return summarizeProfile(active, otherProfiles = profiles.size - 1)
    }

    private fun summarizeProfile(p: FilterOffsetsProfile, otherProfiles: Int): LogFile {
        // Oldest first, so in the loop below a later commit overrides an earlier one; unparseable
        // stamps sort as EPOCH, and the stable sort keeps file order for ties.
        val commits = p.commits.sortedBy { parseInstant(it.timestampUtc) ?: Instant.EPOCH }
        val settled = commits.filter { it.status in SETTLED_STATES }

        // The reference filter: from the status block, else the latest settled commit's,
        // else the latest commit's.
        val referenceFilter = p.status.firstNotNullOfOrNull { it.referenceFilter }
            ?: settled.lastOrNull()?.referenceFilter ?: commits.lastOrNull()?.referenceFilter
        // Latest settled offset per filter, relative to the commit's focus position before.
        val committed = HashMap<String, Int>()
        val unsettled = HashSet<String>()
        for (c in commits) {
            val isSettled = c.status in SETTLED_STATES
            if (!isSettled && c.status !in UNSETTLED_STATES) continue // other states, such as abandoned, are skipped
            for (e in c.entries) {
                val filter = e.filter ?: continue
                // This compares with the commit's own reference filter, not the summary's
                // referenceFilter.
                if (filter == c.referenceFilter) continue // the commit's reference filter gets no offset
                if (isSettled) {
                    // Example: newFocusOffset 1250 with focusBefore 1200 commits +50 steps.
                    committed[filter] = e.newFocusOffset - c.focusBefore
                    // The latest commit touching a filter decides its state, so a filter is never
                    // in both committed and unsettled.
                    unsettled.remove(filter)
                } else {
                    committed.remove(filter) // an unsettled write no longer holds
                    unsettled.add(filter)
                }
            }
        }

        // Latest run timestamp per filter.
        val lastRunAt = HashMap<String, Instant>()
        for (r in p.runs) {
            val filter = r.filter ?: continue
            val at = parseInstant(r.timestampUtc) ?: continue
            val prior = lastRunAt[filter]
            // On equal timestamps the first run seen is kept.
            if (prior == null || prior.isBefore(at)) lastRunAt[filter] = at
        }

        // For duplicate filter names in the status block, associateBy keeps the last entry.
        val stateByFilter = p.status.filter { it.filter != null && it.filter != referenceFilter }
            .associateBy { it.filter!! }
        // Any filter with a status, a committed offset or an unsettled write gets a row, in plain
        // String order.
        val filters = (stateByFilter.keys + committed.keys + unsettled).sorted()
        val rows = filters.map { name ->
            val state = stateByFilter[name]
            FilterRow(
                name = name,
                committedSteps = committed[name],
                changedInNina = name in unsettled,
                status = state?.status,
                bracketsUsed = state?.bracketsUsed ?: 0,
                flags = state?.flags ?: emptyList(),
                lastMeasured = lastRunAt[name],
            )
        }

        // Unlike UNSETTLED_STATES this also counts abandoned, and it counts whole commits, not
        // entries.
        val abandonedCount = commits.count {
            it.status in setOf("not-persisted", "changed-externally", "abandoned")
        }
        return LogFile(
            referenceFilter = referenceFilter,
            rows = rows,
            unsettledCount = abandonedCount,
            otherProfiles = otherProfiles,
        )
    }

    /**
     * Null, blank or unparseable text gives null; callers either skip the item or sort it as
     * EPOCH.
     */
    private fun parseInstant(text: String?): Instant? {
        if (text.isNullOrBlank()) return null
        return try {
            Instant.parse(text)
        } catch (_: Exception) {
            try {
                LocalDateTime.parse(text).toInstant(ZoneOffset.UTC) // stamps without a zone are taken as UTC
            } catch (_: Exception) {
                null
            }
        }
    }

    /** The committed-offsets section for the summary, as lines of prose. */
    fun describe(log: LogFile, now: Instant = Instant.now()): List<String> {
        return buildList {
            val reference = log.referenceFilter?.let { " relative to $it" } ?: ""
            add(
                "The NightFront plugin's bracketed measurements (its filter-offsets file" +
                    " beside this config)$reference:"
            )
            if (log.rows.isEmpty()) add("No filter has been measured yet.")
            for (row in log.rows) {
                val state = when {
                    // Committed and changedInNina never both hold, because the loop keeps the two
                    // sets apart.
                    row.committedSteps != null -> "committed ${formatSteps(row.committedSteps)} steps"
                    row.changedInNina -> "changed in NINA since the plugin's last commit"
                    else -> "no offset committed yet"
                }
                // Statuses other than these three add no text.
                val status = when (row.status) {
                    "ready" -> "ready"
                    "insufficient" -> "not enough brackets yet"
                    "flagged" -> "flagged" + if (row.flags.isEmpty()) "" else " (${row.flags.joinToString(", ")})"
                    else -> null
                }
                val brackets = "${row.bracketsUsed} bracket${if (row.bracketsUsed == 1) "" else "s"} used"
                val age = row.lastMeasured?.let { "last measured ${formatAge(now, it)}" }
                add(
                    "${row.name}: " +
                        listOfNotNull(
                            state,
                            status,
                            if (row.status != null) brackets else null, // only for filters with a status
                            age,
                        )
                            .joinToString("; ")
                )
            }
            if (log.unsettledCount > 0) {
                add(
                    "${log.unsettledCount} write${if (log.unsettledCount == 1) "" else "s"} to" +
                        " NINA's table never took hold (not saved, changed in NINA since, or" +
                        " abandoned) and ${if (log.unsettledCount == 1) "is" else "are"} not" +
                        " counted above."
                )
            }
            if (log.otherProfiles > 0) {
                add(
                    "The file holds ${log.otherProfiles} other NINA profile" +
                        "${if (log.otherProfiles == 1) "" else "s"}; the most recently active is shown."
                )
            }
            if (log.allFiltersSettled) {
                add(
                    "Every filter has a committed offset. In NINA, turn on Use filter offsets" +
                        " once and leave NO filter flagged as the autofocus filter, so each" +
                        " autofocus runs through the current filter and NINA moves the focuser" +
                        " by the offset on every change, and at the same time take the" +
                        " Autofocus after filter change trigger out of the sequence \u2014 it" +
                        " ignores offsets and would refocus right over them (taken out" +
                        " earlier, a filter change gets no refocus at all). NightFront's" +
                        " plugin never changes either switch."
                )
            }
        }
    }

    /**
     * Positive values get an explicit plus sign; zero prints as 0 and negatives keep their minus.
     */
    private fun formatSteps(steps: Int): String = if (steps > 0) "+$steps" else steps.toString()

    private fun formatAge(now: Instant, then: Instant): String {
        // toHours truncates, so 47 h 59 min shows as "47 h ago" and 50 h as "2 days ago".
        val hours = Duration.between(then, now).toHours()
        return when {
            hours < 0L -> "just now" // a timestamp later than now
            hours < 1L -> "within the last hour"
            hours < 48L -> "$hours h ago"
            else -> String.format(Locale.ROOT, "%d days ago", hours / 24)
        }
    }

    /**
     * Abandoned is in neither set, so the loop skips it.
     */
    private val SETTLED_STATES = setOf("applied", "verified", "superseded")
    private val UNSETTLED_STATES = setOf("not-persisted", "changed-externally")
}
