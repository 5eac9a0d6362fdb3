package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.SharedStore
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.io.path.bufferedReader
import kotlin.io.path.exists
import kotlin.io.path.nameWithoutExtension
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Keeps the overhead ledger for a log file. The shared store from OverheadLedger.storeFor is used
 * when there is one, and a JSON-lines samples file beside the log is used otherwise or as an
 * import source.
 */
object OverheadLedger2 {

    /**
     * Lenient parsing that skips unknown keys lets extra fields pass. The discriminator key is the
     * same "type" field that parseLine checks before decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = false
        explicitNulls = false
        classDiscriminator = "type"
    }

    // Record types this ledger decodes; any other type is counted as unknown and kept as-is.
    private val knownTypes = setOf(
        "sample",
        "night",
        "file",
        "settings",
        "change-point",
        "nina-setting",
        "plan-copy",
        "discard-before",
        "hold-backfill",
        "settle-backfill",
        "phd2-scan",
    )

    /**
     * For example, /logs/night.log maps to /logs/night.overhead-samples.jsonl in the same
     * directory.
     */
    fun samplesPath(logFile: Path): Path =
        logFile.resolveSibling(logFile.nameWithoutExtension + ".overhead-samples.jsonl")

    /**
     * For example, /logs/night.log maps to the sibling directory /logs/night.overhead-plans, which
     * holds the plan copies read by overheadByDate.
     */
    fun plansPath(root: Path): Path =
        root.resolveSibling(root.nameWithoutExtension + ".overhead-plans")

    /**
     * The store is tried first, then the samples file. Rows parsed from the file are imported into
     * the store when possible. The result is summarized from the file alone only when that import
     * yields nothing.
     */
    fun readSummary(logFile: Path, pendingType: String? = null): NinaLogState {
        val samples = samplesPath(logFile)
        val store = OverheadLedger.storeFor(logFile)
        val identity = FileBackedCache.stampOf(samples)
        // A store exists but the samples file has no stamp, so the store is the only source. A
        // failed load returns an empty state flagged as unreadable.
        if (store != null && identity == null) {
            val cached = OverheadLedger.loadOverheadPayloads(store) ?: return NinaLogState.EMPTY.withUnreadableContent(
                "The overhead ledger could not be read from the config's shared data; nothing was read or stored."
            )
            val (lines, malformedCount) = cached
            // An empty stored ledger gives the plain empty state rather than one built from zero
            // records.
            if (lines.isEmpty()) return NinaLogState.EMPTY
            return summarizeLines(lines, pendingType, malformedCount)
        }
        if (!samples.exists()) return NinaLogState.EMPTY
        // A null result here means there are no stored rows for this stamp, so the file is parsed
        // and imported below.
        if (store != null && identity != null) {
            OverheadLedger.loadOverheadRows(store, samples, identity)?.let { (lines, malformedCount) ->
                return summarizeLines(lines, pendingType, malformedCount)
            }
        }
        val lines = ArrayList<String>()
        val records = ArrayList<OverheadStoreRecord>()
        var malformed = 0
        var unknown = 0
        samples.bufferedReader().useLines { seq ->
            seq.forEach { raw ->
                val line = raw.trim().removePrefix("\uFEFF")
                // Blank lines are skipped and are not counted as malformed.
                if (line.isEmpty()) return@forEach
                when (val parsed = parseLine(line)) {
                    is LedgerLine.Record -> {
                        records.add(parsed.record)
                        // Record and unknown lines are kept verbatim for import, but malformed
                        // lines are only counted, so their count travels separately to
                        // importOverheadRows.
                        lines.add(line)
                    }
                    LedgerLine.Unknown -> {
                        unknown++
                        lines.add(line)
                    }
                    LedgerLine.Malformed -> malformed++
                }
            }
        }
        if (store != null && identity != null) {
            OverheadLedger.importOverheadRows(store, samples, identity, lines, malformed)
                ?.let { (importedLines, importedMalformed) -> return summarizeLines(importedLines, pendingType, importedMalformed) }
        }
        val summaryState = NinaLogState.fromRecords(records, pendingType, malformed, unknown)
        // The file contents are still summarized, but they are flagged when the store cannot be
        // read back after the failed import.
        if (store != null && OverheadLedger.loadOverheadPayloads(store) == null) {
            return summaryState.withUnreadableContent(
                "The overhead ledger could not be read from the config's shared data; nothing was read or stored."
            )
        }
        return summaryState
    }

    private fun summarizeLines(lines: List<String>, pendingType: String?, malformedCount: Int): NinaLogState {
        val records = ArrayList<OverheadStoreRecord>(lines.size)
        // This starts from the malformed count carried with the stored rows and adds any lines
        // that fail to parse now.
        var malformed = malformedCount
        var unknown = 0
        lines.forEach { line ->
            when (val parsed = parseLine(line)) {
                is LedgerLine.Record -> records.add(parsed.record)
                LedgerLine.Unknown -> unknown++
                LedgerLine.Malformed -> malformed++
            }
        }
        return NinaLogState.fromRecords(records, pendingType, malformed, unknown)
    }

    /**
     * The outcome is Malformed when the text is not a JSON object, has no string "type", or fails
     * to decode. It is Unknown for a type outside knownTypes. For example, {"type":"foo"} gives
     * Unknown and {"x":1} gives Malformed.
     */
    fun parseLine(line: String): LedgerLine {
        val obj = runCatching { json.parseToJsonElement(line) as? JsonObject }.getOrNull() ?: return LedgerLine.Malformed
        val type = (obj["type"] as? JsonPrimitive)?.contentOrNull ?: return LedgerLine.Malformed
        if (type !in knownTypes) return LedgerLine.Unknown
        return runCatching {
            LedgerLine.Record(json.decodeFromJsonElement(OverheadStoreRecord.serializer(), obj))
        }.getOrElse { LedgerLine.Malformed }
    }

    fun encodeRecord(record: OverheadStoreRecord): String =
        json.encodeToString(OverheadStoreRecord.serializer(), record)

    /**
     * Rows go to the store when tryKeepOverheadRows accepts them. Otherwise they are appended to
     * the samples file, one JSON object per line, and the file is created if it is missing.
     */
    fun appendRecords(logFile: Path, records: List<OverheadStoreRecord>) {
        if (records.isEmpty()) return
        val rows = records.map { encodeRecord(it) }
        val store = OverheadLedger.storeFor(logFile)
        if (store != null && OverheadLedger.tryKeepOverheadRows(store, logFile, rows)) return
        val text = buildString { rows.forEach { append(it).append('\n') } }
        Files.writeString(
            samplesPath(logFile),
            text,
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND,
            StandardOpenOption.WRITE,
        )
    }

    fun readLedgerText(logFile: Path): String? {
        val store = OverheadLedger.storeFor(logFile)
        // Without a store, the raw file text is returned. A null result means the file is missing
        // or could not be read.
        if (store == null) {
            val file = samplesPath(logFile).takeIf { it.exists() } ?: return null
            return runCatching { Files.readString(file) }.getOrNull()
        }
        // Called so that rows in the samples file can be imported into the store first. Its result
        // and any exception are discarded.
        runCatching { readSummary(logFile) }
        OverheadLedger.loadOverheadPayloads(store)?.let { (lines, _) ->
            if (lines.isEmpty()) return null
            return buildString { lines.forEach { append(it).append('\n') } }
        }
        // Reached only when the stored payloads cannot be loaded. An empty ledger returns null
        // instead.
        throw SharedStore.StoreReadException(
            "the overhead ledger of ${logFile.fileName} could not be read from ${store.dbFile}",
        )
    }

    /**
     * Plan copies are grouped by night date, and each copy is re-read from the plans directory.
     * For example, three copies where one file is missing give two plans and a skipped count of 1.
     */
    fun overheadByDate(
        logFile: Path,
        state: NinaLogState,
    ): Map<LocalDate, Double> {
        val plansRoot = plansPath(logFile)
        val byDate = state.planCopies.mapNotNull { copy ->
            val date = runCatching { copy.nightDate }.getOrNull() ?: return@mapNotNull null
            date to copy
        }.groupBy({ it.first }, { it.second })

        val out = LinkedHashMap<LocalDate, Double>()
        byDate.forEach { (date, copies) ->
            val plans = copies.mapNotNull { copy ->
                runCatching {
                    val name = copy.sourceName
                    val type = TonightPlanParser.detectPlanType(name)
                    // A writtenAt value that cannot be parsed becomes null instead of failing the
                    // plan.
                    val writtenAt = copy.writtenAtLocal?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() }
                    val content = Files.readString(plansRoot.resolve(copy.copyName))
                    TonightPlanParser.createPlan(date, name, type, writtenAt, content)
                }.getOrNull()
            }
            val skipped = copies.size - plans.size
            val summary = PlanHoursCalculator.summarizeNight(plans, nightStart(state.nightsByDate[date]), skipped)
            // Nights whose plans hold no frames get no entry in the map.
            summary.totalSeconds?.let { out[date] = it }
        }
        return out
    }

    /**
     * The key is the ISO date text, an underscore, then the copy name.
     */
    fun copyKey(nightDate: LocalDate, copyName: String): String = "${nightDate}_$copyName"

    /**
     * A result needs a non-null darknessSec and an offset accepted by ZoneOffset.of. The anchor
     * instant is then shown as local time at that offset. Any failure gives null.
     */
    fun nightStart(night: StoredNight?): java.time.LocalDateTime? {
        night?.darknessSec ?: return null
        val off = night.utcOffset ?: return null
        val offset = runCatching { ZoneOffset.of(off) }.getOrNull() ?: return null
        return runCatching { java.time.LocalDateTime.ofInstant(night.anchorInstant, offset) }.getOrNull()
    }

    /**
     * These are the three outcomes of parseLine, and only Record carries a decoded value.
     */
    sealed interface LedgerLine {
        class Record(val record: OverheadStoreRecord) : LedgerLine
        data object Unknown : LedgerLine
        data object Malformed : LedgerLine
    }
}
