/*
 * Reads JSON-lines sidecar files next to log files and groups their weather samples and safety
 * events by observing night. readAll finds each log's sidecar, reads the ones that exist, and
 * buckets their lines by the date in the sidecar's filename. Each bucket then goes through
 * parseLines to become a NightConditions. Sidecars with no date in the filename are parsed
 * together, split by each record's observing night, and merged into any dated night with the same
 * date. The shared lenient Json instance holds no per-call state.
 */
package com.taldarix.nightfront.ninalog

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlin.io.path.name
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

object ConditionsReader {
    /**
     * Unknown keys are ignored, so extra fields in a record never cause it to be skipped.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** The sidecar next to a NINA log: `<name>.log` → `<name>.conditions.jsonl` (else `+ .conditions.jsonl`). */
    fun conditionsPathFor(logFile: Path): Path {
        val name = logFile.name
        // The suffix check ignores case, so "n.log" and "n.LOG" both give "n.conditions.jsonl",
        // while "run.txt" gives "run.txt.conditions.jsonl".
        val base = if (name.endsWith(".log", ignoreCase = true)) name.dropLast(4) else name
        return logFile.resolveSibling("$base.conditions.jsonl")
    }

    /** Read and nightly-group every sidecar next to the supplied logs. */
    fun readAll(logFiles: List<Path>): ConditionsResult {
        // Resolve sidecars and keep only those that exist as regular files; a failing check counts as absent.
        val sidecars = logFiles.map(::conditionsPathFor).distinct().filter {
            runCatching { Files.isRegularFile(it) }.getOrDefault(false)
        }
        // With no sidecars the result is an empty map and a default unnamed summary.
        if (sidecars.isEmpty()) return ConditionsResult(emptyMap())

        // Bucket by the sidecar's own filename date.
        // A null key collects sidecars whose filename carries no date (cross-night, assigned later).
        val byName = LinkedHashMap<LocalDate?, MutableList<List<String>>>()
        // Counts files that failed to read, per filename date, so a date whose files all failed
        // still gets an entry.
        val unreadableByDate = LinkedHashMap<LocalDate?, Int>()
        for (path in sidecars) {
            val date = NightLogLocator.parseNightDate(path.name)
            // A read failure yields null and is only counted, never thrown.
            val lines = runCatching { Files.readString(path, StandardCharsets.UTF_8) }.getOrNull()
            if (lines == null) {
                unreadableByDate.merge(date, 1, Int::plus)
            } else {
                // Each file's lines stay a separate list so parseLines can report the number of
                // source files.
                byName.getOrPut(date) { mutableListOf() }.add(lines.lines())
            }
        }

        val nights = HashMap<LocalDate, NightConditions>()
        for (date in (byName.keys + unreadableByDate.keys).filterNotNull().distinct()) {
            // For a date with only unreadable files this parses nothing, giving files = 0 and only
            // the unreadable count.
            nights[date] = parseLines(byName[date].orEmpty())
                .copy(unreadableFiles = unreadableByDate[date] ?: 0)
        }

        // Sidecars with no date in the filename (e.g. conditions.jsonl): group parsed records by the
        // observing night they belong to.
        var unnamed = ObservingConditionsUnnamed(unreadableFiles = unreadableByDate[null] ?: 0)
        // Skipped and unknown counts from undated files go to the unnamed summary, not to any
        // night.
        byName[null]?.let { unnamedSources ->
            val parsed = parseLines(unnamedSources)
            unnamed = unnamed.copy(skippedLines = parsed.skippedLines, unknownLines = parsed.unknownLines)
            val nightsInFile =
                parsed.samples.map { NightDate.observingNight(it.at) } + parsed.safety.map { NightDate.observingNight(it.at) }
            for (night in nightsInFile.toSet()) {
                // Every per-night subset records all undated files, so one undated file spanning
                // two nights counts as a file in both.
                val subset = NightConditions(
                    samples = parsed.samples.filter { NightDate.observingNight(it.at) == night },
                    safety = parsed.safety.filter { NightDate.observingNight(it.at) == night },
                    files = unnamedSources.size,
                )
                val existing = nights[night]
                nights[night] = if (existing == null) subset else mergeNights(existing, subset)
            }
        }
        return ConditionsResult(nights, unnamed)
    }

    /**
     * Concatenated records are de-duplicated by data-class equality, so a record found in both a
     * dated and an undated file appears once, then sorted the same way parseLines sorts.
     */
    private fun mergeNights(a: NightConditions, b: NightConditions): NightConditions = NightConditions(
        samples = (a.samples + b.samples).distinct().sortedWith(compareBy<ConditionsSample, java.time.Instant?>(nullsFirst()) { it.utc }.thenBy { it.at }),
        safety = (a.safety + b.safety).distinct().sortedBy { it.at },
        files = a.files + b.files,
        unknownLines = a.unknownLines + b.unknownLines,
        skippedLines = a.skippedLines + b.skippedLines,
        unreadableFiles = a.unreadableFiles + b.unreadableFiles,
    )

    /**
     * Lines from all sources are flattened, stripped of BOM, carriage return and whitespace, and
     * blanks are dropped; the LinkedHashSet removes exact repeats but keeps first-seen order.
     */
    fun parseLines(sources: List<List<String>>): NightConditions {
        val lines = sources
            .flatMap { it }
            .map { it.removePrefix("\uFEFF").trimEnd('\r').trim() }
            .filter { it.isNotEmpty() }
            .toCollection(LinkedHashSet())
        val samples = ArrayList<ConditionsSample>()
        val safety = ArrayList<ConditionsSafety>()
        var unknownLines = 0
        var skippedLines = 0

        for (line in lines) {
            // Text that is not JSON, or JSON that is not an object, becomes null and is skipped
            // below.
            val root = runCatching { json.parseToJsonElement(line) as? JsonObject }.getOrNull()
            val type = root?.stringValue("type")
            // time must be an ISO offset timestamp such as "2024-03-01T22:15:00+01:00"; anything
            // unparsable counts as skipped.
            val time = root?.stringValue("time")?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
            if (root == null || type == null || time == null) {
                skippedLines++
                continue
            }
            // For 22:15+01:00 this keeps the wall clock 22:15 as at, while utc keeps the instant
            // 21:15Z.
            val localTime = time.toLocalDateTime()
            // For a sample, missing or non-numeric fields become null rather than skipping the
            // line.
            when (type) {
                "sample" -> samples += ConditionsSample(
                    at = localTime,
                    cloudCoverPct = root.doubleValue("cloudCoverPct"),
                    humidityPct = root.doubleValue("humidityPct"),
                    dewPointC = root.doubleValue("dewPointC"),
                    temperatureC = root.doubleValue("temperatureC"),
                    skyTemperatureC = root.doubleValue("skyTemperatureC"),
                    windSpeedKmh = root.doubleValue("windSpeedKmh"),
                    windGustKmh = root.doubleValue("windGustKmh"),
                    windDirectionDeg = root.doubleValue("windDirectionDeg"),
                    rainRateMmHr = root.doubleValue("rainRateMmHr"),
                    pressureHpa = root.doubleValue("pressureHpa"),
                    skyQualityMpsas = root.doubleValue("skyQualityMpsas"),
                    skyBrightnessLux = root.doubleValue("skyBrightnessLux"),
                    seeingFwhmArcsec = root.doubleValue("seeingFwhmArcsec"),
                    isSafe = root.booleanValue("isSafe"),
                    utc = time.toInstant(),
                )
                "safety" -> {
                    val isSafe = root.booleanValue("isSafe")
                    // A safety record needs a boolean isSafe; initial is true only when literally
                    // true.
                    if (isSafe == null) {
                        skippedLines++
                        continue
                    }
                    safety += ConditionsSafety(at = localTime, isSafe = isSafe, initial = root.booleanValue("initial") == true)
                }
                else -> unknownLines++
            }
        }

        // files equals the number of source lists, counting empty ones.
        return NightConditions(
            samples = samples.sortedWith(compareBy<ConditionsSample, java.time.Instant?>(nullsFirst()) { it.utc }.thenBy { it.at }),
            safety = safety.sortedBy { it.at },
            files = sources.size,
            unknownLines = unknownLines,
            skippedLines = skippedLines,
        )
    }

    private fun JsonObject.stringValue(name: String): String? {
        val primitive = this[name] as? JsonPrimitive ?: return null
        return if (primitive.isString) primitive.content else null
    }

    private fun JsonObject.doubleValue(name: String): Double? {
        val primitive = this[name] as? JsonPrimitive ?: return null
        // Quoted numbers such as "12.5" are rejected, and non-finite results are dropped.
        if (primitive.isString) return null
        return primitive.doubleOrNull?.takeIf { it.isFinite() }
    }

    private fun JsonObject.booleanValue(name: String): Boolean? {
        val primitive = this[name] as? JsonPrimitive ?: return null
        // Only bare true or false count; quoted "true" gives null.
        if (primitive.isString) return null
        return primitive.booleanOrNull
    }
}
