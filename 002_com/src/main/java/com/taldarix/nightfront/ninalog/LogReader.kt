/*
 * Groups log files from one process launch and parses each group into a process log. For each
 * source, the first lines are read to get its launch time, version and first entry time. Files
 * that share a normalized name stamp or a launch-and-version header key are joined by union-find
 * into bundles, and each bundle's files are parsed in order by one NightLogBuilder. When a zone is
 * given, a NightZoneResolver is built from that first pass, and qualifying bundles are parsed a
 * second time with it. The results are sorted by launch time, with missing launches last, then by
 * id.
 */
package com.taldarix.nightfront.ninalog

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Reads log files, groups the files that belong to the same process launch and parses
 * each group into one process log.
 */
object LogReader {

    /**
     * Matches a whole trimmed line of one or more dashes, a date-time to the second, then more
     * dashes; group 1 holds the date-time text.
     */
    private val stampPattern = Regex("""^-+\s*(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})\s*-+$""")
    /**
     * The version needs at least two dotted parts: "1.2" and "3.0.1" match, but a bare "3" does
     * not.
     */
    private val versionPattern = Regex("""^-+\s*Version (\d+(?:\.\d+)+)\s*-+$""")

    /**
     * Loads the given files. When [zone] is given, logs that qualify are parsed again
     * with a night zone resolver for that zone.
     */
    fun loadFromPaths(paths: List<Path>, zone: ZoneId?): NinaLogParseResult =
        buildBundles(paths.map { FileStreamSource.fromPath(it) }, zone)

    /**
     * Returns a zone only when the text parses, is a region with changing rules rather than a
     * fixed offset, and equals deviceZone. Null, blank or unparsable text, an offset such as
     * "+02:00", or any other region all give null.
     */
    fun parseZoneId(value: String?, deviceZone: ZoneId): ZoneId? {
        if (value == null) return null
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        val parsed = runCatching { ZoneId.of(trimmed) }.getOrNull() ?: return null
        return if (!parsed.rules.isFixedOffset && parsed == deviceZone) parsed else null
    }

    fun buildBundles(sources: List<FileStreamSource>, zone: ZoneId?): NinaLogParseResult {
        val files = sources.map { source ->
            val header = readHeader(source)
            LogFile(
                source = source,
                stamp = LogFileNames.normalizeLogName(source.name),
                header = header.id,
                version = header.version,
                launch = header.launch,
                firstEventAt = header.firstEventAt,
            )
        }

        // Union-find over file indices: files sharing a stamp or header key end up in one group.
        val parent = IntArray(files.size) { it }
        // Maps each stamp or header key to the index of the first file that carried it; later
        // files with that key are linked to that file.
        val firstIndexByKey = HashMap<String, Int>()

        // Uses path halving: each step points a node at its grandparent, so later lookups are
        // shorter.
        fun findRoot(start: Int): Int {
            var current = start
            while (parent[current] != current) {
                parent[current] = parent[parent[current]]
                current = parent[current]
            }
            return current
        }

        for (index in files.indices) {
            val keys = listOfNotNull(
                files[index].stamp?.let { "stamp:$it" },
                files[index].header?.let { "header:$it" },
            )
            for (key in keys) {
                // Example: file 0 has stamp A, file 1 has header H, and file 2 has both. File 2's
                // root is set to 0, then 0's root is set to 1, so all three end up in one group.
                val first = firstIndexByKey.getOrPut(key) { index }
                parent[findRoot(index)] = findRoot(first)
            }
        }

        // Because the map is a LinkedHashMap, groups keep the order in which their roots first
        // appear in the file list.
        val groups = LinkedHashMap<Int, MutableList<LogFile>>()
        for (index in files.indices) {
            groups.getOrPut(findRoot(index)) { mutableListOf() }.add(files[index])
        }

        // The bundle id prefers a stamp key, then a header key, and otherwise falls back to the
        // first file's name.
        val bundles = groups.values.map { group ->
            val id = group.firstNotNullOfOrNull { it.stamp?.let { stamp -> "stamp:$stamp" } }
                ?: group.firstNotNullOfOrNull { it.header?.let { header -> "header:$header" } }
                ?: "file:${group.first().source.name}"
            // Files are read in order of earliest first entry, with files that have no entry last.
            // Ties go to the larger file first, then by name.
            val ordered = group.sortedWith(
                compareBy<LogFile, LocalDateTime?>(nullsLast(naturalOrder())) { it.firstEventAt }
                    .thenByDescending { it.source.size }
                    .thenBy { it.source.name },
            )
            LogBundle(
                id = id,
                files = ordered,
                version = ordered.firstNotNullOfOrNull { it.version },
                launch = group.mapNotNull { it.launch }.minOrNull(),
            )
        }

        // The first pass parses without a resolver, and its results are also the data the resolver
        // is built from.
        val explicit = bundles.map { parseLog(it, null) }
        val resolved = if (zone == null) {
            explicit
        } else {
            val resolver = NightZoneResolver.fromZoneData(NinaLogParseResult(explicit), zone)
            bundles.indices.map { index ->
                if (isAllowedSpan(explicit[index], resolver)) {
                    parseLog(bundles[index], resolver)
                } else {
                    explicit[index]
                }
            }
        }
        return NinaLogParseResult(
            resolved.sortedWith(
                compareBy<NinaProcessLog, LocalDateTime?>(nullsLast(naturalOrder())) { it.launch }
                    .thenBy { it.id },
            ),
        )
    }

    // True when no night covered by the log's time range has a schedule of its own.
    private fun isAllowedSpan(log: NinaProcessLog, resolver: NightZoneResolver): Boolean {
        var earliest: LocalDateTime? = null
        var latest: LocalDateTime? = null
        fun update(value: LocalDateTime) {
            if (earliest == null || value.isBefore(earliest)) earliest = value
            if (latest == null || value.isAfter(latest)) latest = value
        }
        log.spans.forEach {
            update(it.start)
            update(it.shiftedEnd)
        }
        log.events.forEach { update(it.at) }
        log.triggers.forEach { update(it.at) }
        // A log with no spans, events or triggers has no range, so it is never reparsed.
        val first = earliest ?: return false
        val last = latest!!
        // Without recorded clock changes, a range that the resolver reports as crossing no zone
        // transition is left as parsed.
        if (log.clockChanges.isEmpty() && !resolver.spansTransition(first, last)) return false
        // Checks every observing night from the first to the last inclusive; any single night with
        // a schedule rejects the log.
        var night = NightDate.observingNight(first)
        val final = NightDate.observingNight(last)
        while (!night.isAfter(final)) {
            if (resolver.dateHasSchedule(night)) return false
            night = night.plusDays(1)
        }
        return true
    }

    private fun parseLog(bundle: LogBundle, resolver: NightZoneResolver?): NinaProcessLog {
        val builder = NightLogBuilder(bundle.id, bundle.version, bundle.launch, resolver)
        for (file in bundle.files) {
            openReader(file.source).use { builder.readFile(file.source.name, it) }
        }
        return builder.build()
    }

    /**
     * Each call invokes the opener again, so every source is opened once for its header and once
     * more for parsing.
     */
    private fun openReader(source: FileStreamSource): BufferedReader =
        BufferedReader(InputStreamReader(source.opener(), StandardCharsets.UTF_8), 65536)

    // Scans at most 400 lines: header lines give launch and version, the first log entry gives its time.
    private fun readHeader(source: FileStreamSource): LogHeader {
        var launch: LocalDateTime? = null
        var version: String? = null
        var firstEventAt: LocalDateTime? = null
        openReader(source).use { reader ->
            var scannedLines = 0
            // The post-increment lets exactly 400 lines be read before the scan stops.
            while (scannedLines++ < 400) {
                val line = reader.readLine() ?: break
                // Lines that are empty or start with a dash are header candidates. Any other line
                // either gives the first entry's time and ends the scan, or is skipped when it
                // does not parse.
                if (line.isNotEmpty() && line[0] != '-') {
                    val entry = NightLogParser.parseLogLine(line)
                    if (entry != null) {
                        firstEventAt = NightLogParser.parseTimestamp(entry.rawTimestamp)
                        break
                    }
                    continue
                }
                val trimmed = line.trim()
                stampPattern.matchEntire(trimmed)?.let { launch = NightLogParser.parseTimestamp(it.groupValues[1]) }
                versionPattern.matchEntire(trimmed)?.let { version = it.groupValues[1] }
            }
        }
        // The header key is built only when both parts were found: the launch's ISO text, a space,
        // then the version.
        val id = if (launch != null && version != null) "$launch $version" else null
        return LogHeader(id, version, launch, firstEventAt)
    }

    /**
     * The stamp is the normalized file name, and the header is the launch-and-version key; both
     * feed the grouping.
     */
    private class LogFile(
        val source: FileStreamSource,
        val stamp: String?,
        val header: String?,
        val version: String?,
        val launch: LocalDateTime?,
        val firstEventAt: LocalDateTime?,
    )

    private class LogHeader(
        val id: String?,
        val version: String?,
        val launch: LocalDateTime?,
        val firstEventAt: LocalDateTime?,
    )

    private class LogBundle(
        val id: String,
        val files: List<LogFile>,
        val version: String?,
        val launch: LocalDateTime?,
    )
}
