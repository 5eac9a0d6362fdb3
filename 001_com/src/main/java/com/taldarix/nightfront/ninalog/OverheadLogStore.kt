package com.taldarix.nightfront.ninalog

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.io.path.nameWithoutExtension

/**
 * Reads and writes the overhead files kept next to a NINA log. The samples
 * store is plain JSON Lines: each line is one record object tagged by its
 * "type" discriminator. The reader parses lines and hands the decoded
 * records to [NightLog].
 *
 * Writes append newline-terminated lines without a byte-order mark;
 * [appendRecords] does this.
 */
object OverheadLogStore {

    private val json = Json {
        ignoreUnknownKeys = true   // unknown record fields are skipped, not errors
        isLenient = true
        // Default-valued and null fields are left out of written lines. On reading, the missing
        // fields take their defaults again.
        encodeDefaults = false
        explicitNulls = false
        // This must match the key that parseLine reads. Changing one without the other makes every
        // line malformed.
        classDiscriminator = "type"
    }

    /**
     * Record types this reader decodes. A line whose discriminator is not
     * listed here is counted as unknown and skipped; a line without one is
     * counted as malformed.
     */
    private val knownTypes = setOf(
        "sample", "night", "file", "settings",
        "change-point", "nina-setting", "plan-copy",
        "discard-before",
    )

    /** Samples store beside the NINA log. */
    fun samplesPath(nina: Path): Path =
        nina.resolveSibling("${nina.nameWithoutExtension}.overhead-samples.jsonl")

    /** Folder of copied plans beside the NINA log. */
    fun plansPath(nina: Path): Path =
        nina.resolveSibling("${nina.nameWithoutExtension}.overhead-plans")

    /** Reads the store for [nina]; a missing file is the empty log. */
    fun loadStore(nina: Path, ratifiedBuild: String?): NightLog {
        val samples = samplesPath(nina)
        if (!Files.exists(samples)) return NightLog.empty

        val records = ArrayList<OverheadRecord>()
        var malformed = 0
        var unknown = 0

        Files.newBufferedReader(samples, StandardCharsets.UTF_8).useLines { lines ->
            lines.forEach { rawLine ->
                val line = rawLine.trim().removePrefix("\uFEFF")
                // Blank lines are skipped without raising either counter.
                if (line.isEmpty()) return@forEach
                when (val outcome = parseLine(line)) {
                    is LogLine.Record -> records.add(outcome.spec)
                    LogLine.Unknown -> unknown++
                    LogLine.Malformed -> malformed++
                }
            }
            // A bad line only raises a counter; it never fails the load or
            // the records already read.
        }

        return NightLog.buildFiltered(records, ratifiedBuild, malformed, unknown)
    }

    private sealed interface LogLine {
        class Record(val spec: OverheadRecord) : LogLine
        data object Unknown : LogLine
        data object Malformed : LogLine
    }

    /**
     * Parses one non-blank, BOM-stripped line. Unknown discriminators and
     * malformed lines are both skipped; the split matters only for the
     * diagnostic counters in [NightLog].
     */
    private fun parseLine(line: String): LogLine {
        // Text that fails to parse, or parses to anything but a JSON object, counts as malformed.
        val obj = runCatching { json.parseToJsonElement(line) as? JsonObject }
            .getOrNull() ?: return LogLine.Malformed
        // A missing or JSON null "type" counts as malformed, not unknown.
        val type = (obj["type"] as? JsonPrimitive)?.contentOrNull
            ?: return LogLine.Malformed
        // This check runs before decoding, so a type this reader does not know raises only the
        // unknown counter.
        if (type !in knownTypes) return LogLine.Unknown
        // A known type whose fields fail to decode counts as malformed.
        return runCatching { LogLine.Record(json.decodeFromJsonElement(OverheadRecord.serializer(), obj)) }
            .getOrDefault(LogLine.Malformed)
    }

    /** Encodes one record to its exact single-line JSON form (no trailing newline). */
    fun encodeRecord(spec: OverheadRecord): String =
        json.encodeToString(OverheadRecord.serializer(), spec)

    /**
     * Appends [specs] to the samples store as newline-terminated lines with
     * no BOM, creating the file if absent. One call is one
     * [java.nio.file.StandardOpenOption.APPEND] write of the whole block.
     */
    fun appendRecords(nina: Path, specs: List<OverheadRecord>) {
        // An empty list writes nothing and does not create the file.
        if (specs.isEmpty()) return
        // Every record ends in a newline, so the file always ends on a line break and the next
        // append starts a fresh line. For example, two records give "a\nb\n".
        val block = specs.joinToString("") { encodeRecord(it) + "\n" }
        Files.writeString(
            samplesPath(nina), block, StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE,
        )
    }

    /**
     * Computes the overhead per plan-copy event date from the plan files
     * copied into [plansPath]. Each date is evaluated against only its own
     * copies; dates without a result are left out.
     */
    fun overheadByDate(nina: Path, log: NightLog): Map<LocalDate, Double> {
        val plansDir = plansPath(nina)
        return log.planCopies
            .mapNotNull { copy -> runCatching { copy.eventDateLocal() }.getOrNull()?.let { it to copy } }
            .groupBy({ it.first }, { it.second })
            .mapNotNull { (date, copies) ->
                val files = copies.mapNotNull { copy ->
                    runCatching {
                        // Any failure on one copy drops only that copy, such as a missing
                        // destination file or a parse error. The rest of the date is still
                        // evaluated.
                        PlanFileDater.read(
                            date, copy.source,
                            PlanFileDater.kindOf(copy.source),
                            copy.sourceMtimeLocal?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() },
                            Files.readString(plansDir.resolve(copy.destination)),
                        )
                    }.getOrNull()
                }
                // The mismatch count is the number of copies that could not be read. For example,
                // 3 copies with 2 read gives 1.
                OverheadCalculator.calculate(
                    files, log.nightsByDate[date].nightStartLocal(),
                    sampleTargetMismatchCount = copies.size - files.size,
                ).overhead?.let { date to it }
            }
            .toMap()
    }

    /** Local naive night start from the session record; null when absent. */
    fun StoredNight?.nightStartLocal(): LocalDateTime? {
        val night = this ?: return null
        // A night without a darkness value has no start.
        night.darknessSec ?: return null
        // An offset string that does not parse gives null instead of throwing.
        val offset = night.utcOffset?.let { runCatching { ZoneOffset.of(it) }.getOrNull() } ?: return null
        return runCatching { LocalDateTime.ofInstant(night.anchorInstant, offset) }.getOrNull()
    }

    /** Key of a plan sample: the night date and the plan GUID joined by an underscore. */
    fun sampleKey(nightDate: LocalDate, planGuid: String): String = "${nightDate}_${planGuid}"
}
