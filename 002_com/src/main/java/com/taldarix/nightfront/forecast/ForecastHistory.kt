/*
 * Records each distinct forecast batch a plan fetches and reads those records back from two
 * places: JSONL history files beside the plan and the forecast_fetch rows of its shared store. On
 * the write path, buildInput trims decoded slots to the planned nights and builds a ForecastInput
 * with a lazy content hash. writeRecord then skips the write when a stored record already matches
 * it; otherwise it encodes one JSON line and tries writeRow, appending to a host file when that
 * fails. On the read path, store rows go through rowToJson into the same JSON shape the files use,
 * so toStoredForecast parses both sources. stampIfStored and buildSnapshot copy records between
 * the files and the store in either direction.
 */
package com.taldarix.nightfront.forecast

import com.taldarix.nightfront.app.StatusMessages
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.model.HostIdentity
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.store.FileStamp
import com.taldarix.nightfront.store.AppDirs
import com.taldarix.nightfront.store.SharedStore.StoreReadException
import com.taldarix.nightfront.store.SharedStores
import com.taldarix.nightfront.store.SyncRecord
import com.taldarix.nightfront.store.SyncStore
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import kotlin.io.path.nameWithoutExtension
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Keeps the distinct forecast batches a plan has fetched. Records are rows of the
 * forecast_fetch collection in the plan's shared store; when no store takes a row it
 * is appended to the sibling file `<basename>.forecast-history.<host>.jsonl`.
 *
 * Reading is tolerant: lines of another type are counted as unknown, unreadable
 * lines are counted as malformed and skipped. A batch is written only when no stored
 * record of its site, source and stale-cache tag carries the same content hash.
 */
object ForecastHistory {
    /**
     * One shared parser for history lines and for the JSON text held in store columns.
     */
    private val json: Json = Json.Default
    /**
     * Returned only when there are no history files at all; its exists flag is false, unlike any
     * load that actually looked at files.
     */
    private val EMPTY_HISTORY: HistoryLoad = HistoryLoad(emptyList(), false)

    /**
     * Only the text "true", in any case and with surrounding whitespace, turns history off; an
     * unset property, "yes" or "1" leave it on.
     */
    fun isHistoryDisabled(): Boolean {
        val property = System.getProperty("nightfront.forecast.history.disabled")
        val s = property?.lowercase(Locale.ROOT)?.trim()
        return "true" == s
    }

    /**
     * nameWithoutExtension drops only the last extension, so "a.b.json" gives
     * "a.b.forecast-history.<slug>.jsonl" beside it, where the slug is what sanitizeSlug returns
     * for hostId.
     */
    fun historyPathFor(path: Path, hostId: String): Path {
        val name = path.nameWithoutExtension
        return path.resolveSibling(
            name + ".forecast-history." + HostIdentity.run { hostId.sanitizeSlug() } + ".jsonl",
        )
    }

    /**
     * The host-independent file name, which listHistoryFiles sorts to the front.
     */
    fun defaultHistoryPath(path: Path): Path {
        val name = path.nameWithoutExtension
        return path.resolveSibling("$name.forecast-history.jsonl")
    }

    /**
     * Accepts the default name, or prefix + inner + ".jsonl" with a non-empty inner part made only
     * of lowercase ASCII letters, digits, '-' and '_'. The prefix and suffix are compared ignoring
     * case, but the inner part is not: "PLAN.Forecast-History.host-1.JSONL" matches for plan
     * "plan", while "plan.forecast-history.Host.jsonl" does not. The equality check must run
     * first. The default name also passes the prefix and suffix tests because they share its dot,
     * and the substring below would then get a start index past its end.
     */
    fun isHistoryFileName(path: Path, fileName: String): Boolean {
        val name = path.nameWithoutExtension
        if (fileName.equals("$name.forecast-history.jsonl", ignoreCase = true)) return true
        val prefix = "$name.forecast-history."
        if (!fileName.startsWith(prefix, true) || !fileName.endsWith(".jsonl", true)) {
            return false
        }
        val inner = fileName.substring(
            prefix.length,
            fileName.length - ".jsonl".length,
        )
        // A name that is exactly the prefix followed by ".jsonl" leaves an empty inner part and is
        // rejected.
        if (inner.isEmpty()) return false
        for (i in inner.indices) {
            val c = inner[i]
            val ok = c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '_'
            if (!ok) return false
        }
        return true
    }

    /**
     * Scans only the plan's own directory and keeps regular files whose names pass
     * isHistoryFileName; a plan path with no parent, or a parent that is not a directory, gives an
     * empty list.
     */
    fun listHistoryFiles(path: Path): List<Path> {
        val parent = path.toAbsolutePath().parent ?: return emptyList()
        if (!Files.isDirectory(parent)) return emptyList()
        // compareBy orders false before true, so the negated name match sends the default file to
        // the front; the remaining files sort by exact, case-sensitive name.
        val defaultName = defaultHistoryPath(path).fileName.toString()
        // use closes the directory stream from Files.list once the list has been built.
        val files = Files.list(parent).use { paths ->
            paths.filter { p: Path -> Files.isRegularFile(p) && isHistoryFileName(path, p.fileName.toString()) }
                .toList()
        }
        // The default file first, then the host files by name.
        return files.sortedWith(
            compareBy<Path>(
                { p -> !p.fileName.toString().equals(defaultName, ignoreCase = true) },
                { p -> p.fileName.toString() },
            ),
        )
    }

    /**
     * Picks the value columns by provider name: none for "none", three for "astrospheric" and
     * "7timer", and only cloud for any other name. buildInput puts "epoch" in front of them.
     */
    fun columnsFor(source: String): List<String> {
        return when (source) {
            "none" -> emptyList()
            "astrospheric", "7timer" -> listOf(
                "cloud",
                "seeing",
                "transparency",
            )
            else -> listOf("cloud")
        }
    }

    /**
     * Both coordinates are rounded to two decimals and joined with a comma, so 47.12345 and
     * -122.3367 give "47.12,-122.34". Records whose coordinates round the same share a site.
     */
    fun formatSiteKey(latitude: Double, longitude: Double): String {
        return "" + roundCoordinate(latitude) + "," + roundCoordinate(longitude)
    }

    private fun roundCoordinate(value: Double): Double {
        // roundToInt rounds halves upward and throws on NaN; for example, 47.12345 becomes
        // 4712.345, then 4712, then 47.12.
        return (value * 100).roundToInt() / 100.0
    }

    fun buildInput(
        source: String,
        tag: String?,
        provider: String,
        latitude: Double,
        longitude: Double,
        fetchedAt: Long?,
        recordedAt: Long,
        decoded: List<ForecastSlot>,
        nights: List<PlannedNight>,
    ): ForecastInput? {
        // A "stub" source yields null, and every caller treats null as nothing to record. The
        // column set comes from provider, not from source.
        if ("stub" == source) return null
        val columns = columnsFor(provider)
        // Sorting by epoch makes both the cadence and the row order independent of the order the
        // slots arrived in.
        val sorted = decoded.sortedBy { it.epochSec }
        // The cadence is the smallest positive gap between neighbouring slots. Slots at 0, 3600
        // and 10800 give gaps of 3600 and 7200, so the cadence is 3600. Repeated epochs (a gap of
        // 0) are ignored, and fewer than two distinct epochs fall back to 3600.
        val cadence = sorted.zipWithNext { a, b -> b.epochSec - a.epochSec }
            .filter { it > 0L }.minOrNull() ?: 3600L
        // With dusk 1000, dawn 5000 and a cadence of 3600, a slot at 0 counts because 0 + 3600 >
        // 1000. A slot at 5000 does not count, because dawn is exclusive.
        val nightSlots = nights.map { night ->
            // a slot counts when the span up to the next slot reaches into [dusk, dawn)
            val inNight = sorted.filter { slot ->
                slot.epochSec + cadence > night.duskEpochSec && slot.epochSec < night.dawnEpochSec
            }
            // Each row is the epoch followed by one value per column, in the same order as the
            // header that ForecastInput receives.
            val slots = inNight.map { slot ->
                buildList<Long?> {
                    add(slot.epochSec)
                    for (column in columns) {
                        // Any column other than cloud and seeing reads transparency; columnsFor
                        // only ever yields these three names.
                        val v: Int?
                        when (column) {
                            "cloud" -> v = slot.cloudCoverPct
                            "seeing" -> v = if (slot.seeingAbsent) null else slot.seeing
                            else -> v = slot.transparency
                        }
                        // A missing value stays null, so it is written as a JSON null and hashed
                        // as the text "null".
                        add(if (v == null) null else v.toLong())
                    }
                }
            }
            NightSlots(night.night, night.duskEpochSec, night.dawnEpochSec, slots)
        }
        // The header puts "epoch" first to match the row layout. The hash is not computed until
        // something reads it.
        return ForecastInput(
            source, tag, latitude, longitude, fetchedAt, recordedAt,
            listOf("epoch") + columns, nightSlots,
        )
    }

    /**
     * The hash covers only the layout and the slot values: the columns joined with commas, then
     * "|<night>" for each night and ";v1,v2,…" for each row. Source, tag, coordinates and
     * timestamps are compared separately by callers. The result keeps the first 16 hex characters
     * (64 bits) of the SHA-256.
     */
    private fun computeHash(needle: List<String>, needles: List<NightSlots>): String {
        val sb = StringBuilder()
        sb.append(java.lang.String.join(",", needle))
        for (n in needles) {
            sb.append('|').append(n.night)
            for (row in n.slots) {
                // String concatenation renders a null value as "null", so a missing value hashes
                // differently from 0.
                sb.append(';').append(java.lang.String.join(",", row.map { value -> "" + value }))
            }
        }
        return sha256Hex(sb.toString()).substring(0, 16)
    }

    /**
     * Produces one history line without its newline; appendLine and jsonLine add that. Coordinates
     * are written already rounded to two decimals, so a reloaded record gives the same siteKey as
     * the input. Times are written as ISO-8601 instants. A null tag or null fetch time leaves its
     * field out rather than writing null.
     */
    fun encodeRecord(input: ForecastInput): String {
        val obj = buildJsonObject {
            put("type", "forecast")
            put("source", input.source)
            input.staleCacheTag?.let { put("staleCacheTag", it) }
            put("latitude", roundCoordinate(input.latitude))
            put("longitude", roundCoordinate(input.longitude))
            input.fetchedAtEpochSec?.let { put("fetchedAtUtc", Instant.ofEpochSecond(it).toString()) }
            put("recordedAtUtc", Instant.ofEpochSecond(input.recordedAtEpochSec).toString())
            putJsonArray("columns") {
                for (column in input.columns) {
                    add(JsonPrimitive(column))
                }
            }
            // Reading hash here triggers its lazy computation from columns and nights.
            put("hash", input.hash)
            putJsonArray("nights") { writeNights(input.nights, this) }
        }
        return obj.toString()
    }

    fun loadHistory(path: Path): HistoryLoad {
        // Includes plan copies; writeRecord's duplicate check is the caller that passes false.
        return loadStoredRecords(path, true)
    }

    fun loadStoredRecords(path: Path, includePlanCopies: Boolean): HistoryLoad {
        // The records from all history files are merged with the rows of the shared store.
        return mergeRecords(loadHistoryFiles(listHistoryFiles(path)), readStoredRecords(path, includePlanCopies))
    }

    /**
     * With no extra records, load comes back untouched, exists flag included. Otherwise all
     * records sort by recordedAtUtc, with a missing time treated as earliest; ties keep their
     * position, so a file record stays ahead of an equal-time store record. The first record for
     * each recordKey wins. The line counts come only from the file load.
     */
    fun mergeRecords(load: HistoryLoad, extra: List<StoredForecast>): HistoryLoad {
        if (extra.isEmpty()) return load
        val seen = HashSet<List<Any?>>()
        val merged: MutableList<StoredForecast> = ArrayList()
        (load.records + extra).withIndex()
            .sortedWith(
                compareBy<IndexedValue<StoredForecast>>(
                    { v -> v.value.recordedAtUtc ?: Instant.MIN },
                    { v -> v.index },
                ),
            )
            .map { it.value }
            .forEach { c ->
                if (seen.add(recordKey(c))) merged.add(c)
            }
        // exists becomes true here even if load was EMPTY_HISTORY, because store records were
        // found.
        return HistoryLoad(merged, true, load.unknownLines, load.malformedLines)
    }

    /**
     * The identity used for deduplication includes the fetch time, so the same content fetched
     * twice stays as two records here, even though writeRecord's duplicate check ignores fetch
     * time.
     */
    private fun recordKey(c: StoredForecast): List<Any?> {
        return listOf(
            c.siteKey,
            c.source,
            c.staleCacheTag,
            c.hash,
            c.fetchedAtUtc,
        )
    }

    /**
     * Built from the same fields as recordKey: a null tag or fetch time becomes empty text, and
     * the fetch time is written in whole epoch seconds. The key keeps the first 32 hex characters
     * (128 bits). The same record therefore gets the same row id on every host, which writeRow and
     * stampIfStored rely on.
     */
    fun rowKey(siteKey: String, source: String, staleTag: String?, hash: String, fetchedAtUtc: Instant?): String {
        return sha256Hex(
            "forecast|" + siteKey + "|" + source + "|" + (staleTag ?: "") + "|" + hash + "|" +
                (if (fetchedAtUtc == null) "" else fetchedAtUtc.epochSecond.toString()),
        ).take(32)
    }

    /**
     * Each digest byte is formatted as two lowercase hex digits; Formatter treats a negative Byte
     * as unsigned, so the result is always 64 characters.
     */
    private fun sha256Hex(value: String): String {
        val digest =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
        val builder = StringBuilder()
        for (d in digest) {
            builder.append(String.format("%02x", d))
        }
        return builder.toString()
    }

    /** Reads the forecast_fetch rows of the plan's shared store; a failed read yields no records. */
    fun readStoredRecords(path: Path, includePlanCopies: Boolean): List<StoredForecast> {
        // A missing store gives an empty list. A row that cannot be converted is dropped without a
        // trace, while a failed read is logged and also gives an empty list.
        return try {
            SharedStores.openLocalStore(path, "config")
                ?.let { store ->
                    store.readOwnRecord("forecast_fetch")
                }
                ?.mapNotNull { h -> recordFromJson(h) }
                ?: emptyList()
        } catch (e: Exception) {
            AppDirs.logger().invoke(
                "shared store: could not read the forecast history of " +
                    path.fileName + " from its store: " + e,
            )
            emptyList()
        }
    }

    /**
     * The row is first reshaped into a file-style JSON object and then parsed like a file line; a
     * failure at either step gives null.
     */
    private fun recordFromJson(row: SyncRecord): StoredForecast? {
        val obj = rowToJson(row) ?: return null
        return runCatching { toStoredForecast(obj) }.getOrNull()
    }

    /** The store rows the history files beside [manifestPath] lack, as the host file's name and its new content. */
    fun buildSnapshot(manifestPath: Path): Pair<String, String>? {
        // Unlike readStoredRecords, a failed read here is logged and then rethrown as
        // StoreReadException, so callers can tell a broken store apart from one with nothing to
        // add. A plan with no store gives null.
        val store = SharedStores.openLocalStore(manifestPath, "config") ?: return null
        val rows = try {
            store.readOwnRecord("forecast_fetch")
        } catch (e: Exception) {
            AppDirs.logger().invoke(
                "shared store: could not read the forecast history of " + manifestPath.fileName +
                    " from " + store.toString() + ": " + e,
            )
            throw StoreReadException(
                "the forecast history of " + manifestPath.fileName + " could not be read",
                e,
            )
        }
        return snapshotOf(manifestPath, rows)
    }

    /**
     * Returns null when there are no rows, when every convertible row is already in some history
     * file, or on any failure. The early returns leave snapshotOf directly, because runCatching is
     * inline. The result is this host's file name paired with its full new text; writing it is
     * left to the caller.
     */
    private fun snapshotOf(path: Path, rows: List<SyncRecord>): Pair<String, String>? {
        return runCatching {
            if (rows.isEmpty()) return null
            // The known keys come from every history file beside the plan, including other hosts'
            // files, so a row already kept anywhere is not copied again.
            val known = loadHistoryFiles(listHistoryFiles(path)).records.mapTo(HashSet()) { recordKey(it) }
            val missing = rows.mapNotNull { row ->
                rowToJson(row)?.takeIf { obj ->
                    val record = toStoredForecast(obj)
                    // A row that fails conversion counts as neither known nor missing; it is
                    // simply left out.
                    record != null && !known.contains(recordKey(record))
                }
            }
            if (missing.isEmpty()) return null
            val target = historyPathFor(path, HostIdentity.buildHostLabel())
            val existing = if (Files.isRegularFile(target)) {
                val text = Files.readString(target)
                // A newline is added if the current text does not end with one, so each missing
                // row starts its own line; an empty or absent file starts from empty text.
                if (text.isNotEmpty() && !text.endsWith("\n")) text + "\n" else text
            } else {
                ""
            }
            target.fileName.toString() to existing + missing.joinToString("") { jsonLine(it) }
        }.getOrNull()
    }

    /**
     * Maps store column names to the file field names and converts the store's millisecond
     * timestamps to ISO instants. A missing source, coordinate, columns_json, hash or nights_json
     * returns null from rowToJson itself. Invalid embedded JSON throws inside runCatching and also
     * gives null.
     */
    private fun rowToJson(row: SyncRecord): JsonObject? {
        return runCatching {
            buildJsonObject {
                put("type", "forecast")
                put("source", row.getString("source") ?: return null)
                row.getString("stale_cache_tag")?.let { put("staleCacheTag", it) }
                put("latitude", row.getDouble("latitude") ?: return null)
                put("longitude", row.getDouble("longitude") ?: return null)
                row.getLong("fetched_utc")?.let { put("fetchedAtUtc", Instant.ofEpochMilli(it).toString()) }
                row.getLong("recorded_utc")?.let { put("recordedAtUtc", Instant.ofEpochMilli(it).toString()) }
                put("columns", json.parseToJsonElement(row.getString("columns_json") ?: return null))
                put("hash", row.getString("hash") ?: return null)
                put("nights", json.parseToJsonElement(row.getString("nights_json") ?: return null))
            }
        }.getOrNull()
    }

    /**
     * Returns true once the transaction has run, whether it inserted the row or found it already
     * there. Returns false when there is no store, the line does not parse into a record, the
     * store is read-only, or any other failure occurs; every case except the unparseable line is
     * reported through StatusMessages. On false, writeRecord falls back to the host file.
     */
    private fun writeRow(path: Path, line: String): Boolean {
        try {
            val store = SharedStores.openLocalStore(path, "config")
            if (store == null) {
                StatusMessages.record(
                    StatusMessages.storeNotKept("the forecast history row", "this config has no shared store"),
                )
                return false
            }
            // A line that is not a JSON object throws ClassCastException here, which the general
            // catch below reports.
            val obj = json.parseToJsonElement(line) as JsonObject
            val record = toStoredForecast(obj) ?: return false
            // The row id is derived from the record itself, so every writer of the same record
            // targets the same row.
            val key = rowKey(record.siteKey, record.source, record.staleCacheTag, record.hash, record.fetchedAtUtc)
            store.transact {
                val tx = this
                // Checking existence inside the transaction makes a repeated write leave the
                // existing row untouched.
                if (!tx.rowExists("forecast_fetch", key)) {
                    // columns and nights are stored as their JSON text, which rowToJson parses
                    // back.
                    tx.put(
                        "forecast_fetch",
                        key,
                        mapOf(
                            "source" to record.source,
                            "stale_cache_tag" to record.staleCacheTag,
                            "latitude" to record.latitude,
                            "longitude" to record.longitude,
                            "site_key" to record.siteKey,
                            "fetched_utc" to record.fetchedAtUtc?.toEpochMilli(),
                            "recorded_utc" to record.recordedAtUtc?.toEpochMilli(),
                            "columns_json" to obj["columns"].toString(),
                            "hash" to record.hash,
                            "nights_json" to obj["nights"].toString(),
                        ),
                    )
                }
            }
            return true
        } catch (e: SyncStore.ReadOnlyException) {
            // The read-only case needs its own message, and its catch must stay above the general
            // one to be reached.
            StatusMessages.record(StatusMessages.storeNotKept("the forecast history row", "the shared store is read-only"))
        } catch (e: Exception) {
            StatusMessages.record(
                StatusMessages.storeNotKept("the forecast history row", "the write failed: " + e.javaClass.simpleName),
            )
            AppDirs.logger().invoke(
                "shared store: could not keep a forecast history row of " + path.fileName + ": " + e,
            )
        }
        return false
    }

    /**
     * Moves the records of [historyFile] into the shared store. Returns the file's stamp when every
     * record already is a live row and the file did not change meanwhile, else null.
     */
    fun stampIfStored(manifestPath: Path, historyFile: Path): FileStamp.Value? {
        // Every non-blank line must be a forecast record, or the whole file is left alone with
        // null. The stamp taken before reading is compared again at the end. As a result, a file
        // that changed during the check is not reported as stored.
        return try {
            val store = SharedStores.openLocalStore(manifestPath, "config")
            val stamp = FileStamp.read(historyFile)
            // Both a store and a readable stamp are required; without either, nothing is moved.
            if (store == null || stamp == null) return null
            val lines = LinkedHashMap<String, String>()
            for (raw in Files.readAllLines(historyFile, StandardCharsets.UTF_8)) {
                // Whitespace is trimmed first and then a leading byte-order mark is stripped,
                // matching what loadHistoryFiles does.
                val line = raw.trim().removePrefix("\uFEFF")
                if (line.isEmpty()) continue
                val obj = runCatching { json.parseToJsonElement(line) as? JsonObject }.getOrNull()
                // a line that is no readable forecast record leaves the file as it is
                val record = obj
                    ?.takeIf { (it["type"] as? JsonPrimitive)?.contentOrNull == "forecast" }
                    ?.let { toStoredForecast(it) }
                    ?: return null
                // Lines that give the same row key collapse into one entry; the later line's text
                // is kept.
                lines[rowKey(record.siteKey, record.source, record.staleCacheTag, record.hash, record.fetchedAtUtc)] =
                    line
            }
            // Only this file's keys are of interest; each row's deleted flag separates a live row
            // from a removed one.
            val rows = store.readOwnRecord("forecast_fetch").filter { it.id in lines.keys }
            val live = rows.filter { !it.deleted }.mapTo(HashSet()) { it.id }
            val missing = lines.filterKeys { it !in live }
            when {
                // a deleted row is not brought back
                missing.keys.any { key -> rows.any { it.id == key } } -> null
                // Reached only when no missing key names a deleted row. For example, if a file's
                // three keys all have live rows, the stamp is returned, but only while the file is
                // unchanged.
                missing.isEmpty() -> if (FileStamp.read(historyFile) == stamp) stamp else null
                else -> {
                    // writeRow's result is ignored and null is returned either way, so only a
                    // later call that finds every row live can return the stamp.
                    for (line in missing.values) {
                        writeRow(manifestPath, line)
                    }
                    null
                }
            }
        } catch (e: Exception) {
            AppDirs.logger().invoke(
                "shared store: could not tell whether " + historyFile.fileName +
                    " is in the forecast history's rows: " + e,
            )
            null
        }
    }

    /**
     * A JSON object followed by a newline: the unit appended to a host file's text by snapshotOf.
     */
    private fun jsonLine(obj: JsonObject): String {
        return obj.toString() + "\n"
    }

    /**
     * Writes the night as an ISO local date and dusk and dawn as ISO instants. Slot values keep
     * their row order, and a null becomes a JSON null, which columnValue reads back as null.
     */
    private fun writeNights(nights: List<NightSlots>, e: JsonArrayBuilder) {
        for (night in nights) {
            e.add(
                buildJsonObject {
                    put("night", night.night.toString())
                    put("duskUtc", Instant.ofEpochSecond(night.duskEpochSec).toString())
                    put("dawnUtc", Instant.ofEpochSecond(night.dawnEpochSec).toString())
                    put(
                        "slots",
                        buildJsonArray {
                            for (row in night.slots) {
                                add(
                                    buildJsonArray {
                                        for (value in row) {
                                            add(if (value == null) JsonNull else JsonPrimitive(value))
                                        }
                                    },
                                )
                            }
                        },
                    )
                },
            )
        }
    }

    /**
     * An empty file list gives EMPTY_HISTORY. Otherwise the load reports exists = true, even if
     * every file vanished between listing and reading. A line that does not parse, is not an
     * object, or has no string "type" counts as malformed. Another type counts as unknown. A
     * "forecast" line that toStoredForecast rejects also counts as malformed. Read errors other
     * than a missing file propagate.
     */
    fun loadHistoryFiles(files: List<Path>): HistoryLoad {
        if (files.isEmpty()) return EMPTY_HISTORY
        val records: MutableList<StoredForecast> = ArrayList()
        var unknownLines = 0
        var malformedLines = 0
        for (file in files) {
            val reader = try {
                Files.newBufferedReader(file, StandardCharsets.UTF_8)
            } catch (e: NoSuchFileException) {
                // A file deleted after listing is skipped rather than failing the whole load.
                continue
            }
            reader.use { lines ->
                for (raw in lines.lineSequence()) {
                    val line = raw.trim().removePrefix("\uFEFF")
                    if (line.isEmpty()) continue
                    val obj = runCatching { json.parseToJsonElement(line) as? JsonObject }.getOrNull()
                    val type = (obj?.get("type") as? JsonPrimitive)?.contentOrNull
                    if (obj == null || type == null) {
                        malformedLines++
                        continue
                    }
                    if ("forecast" != type) {
                        unknownLines++
                        continue
                    }
                    val record = toStoredForecast(obj)
                    if (record != null) records.add(record) else malformedLines++
                }
            }
        }
        // Same ordering and first-wins deduplication as mergeRecords: earliest recordedAtUtc
        // first, a missing time counted as earliest, and ties kept in file order.
        val seen = HashSet<List<Any?>>()
        val merged: MutableList<StoredForecast> = ArrayList()
        records.withIndex()
            .sortedWith(
                compareBy<IndexedValue<StoredForecast>>(
                    { v -> v.value.recordedAtUtc ?: Instant.MIN },
                    { v -> v.index },
                ),
            )
            .map { it.value }
            .forEach { c ->
                if (seen.add(recordKey(c))) merged.add(c)
            }
        return HistoryLoad(merged, true, unknownLines, malformedLines)
    }

    /**
     * A record needs a columns array, a nights array and a source string. A night that is not an
     * object, a missing or invalid night date, or a missing or non-numeric coordinate throws
     * inside runCatching, which rejects the whole record. Slot rows that are not arrays, or that
     * lack a readable long epoch, are dropped one by one. A missing hash becomes the empty string.
     */
    private fun toStoredForecast(obj: JsonObject): StoredForecast? {
        return runCatching {
            val columnsArray = obj["columns"] as? JsonArray ?: return null
            val columns = columnsArray.mapNotNull { col: JsonElement -> (col as? JsonPrimitive)?.contentOrNull }
            val nightsArray = obj["nights"] as? JsonArray ?: return null
            val nights = nightsArray.map { element ->
                val n = element as JsonObject
                // A night without a slots array is kept with no slots.
                val slotsArray: List<JsonElement> = n["slots"] as? JsonArray ?: emptyList()
                val slots = slotsArray.mapNotNull { s ->
                    val slot = s as? JsonArray ?: return@mapNotNull null
                    // Values are located by column name, so a record's own column order decides
                    // the layout; with no "epoch" column, every row is dropped.
                    val epochIndex = columns.indexOf("epoch").takeIf { it >= 0 } ?: return@mapNotNull null
                    val epoch = (slot.getOrNull(epochIndex) as? JsonPrimitive)?.longOrNull
                        ?: return@mapNotNull null
                    StoredSlot(
                        epochSec = epoch,
                        cloudPct = columnValue(columns, slot, "cloud"),
                        seeing = columnValue(columns, slot, "seeing"),
                        transparency = columnValue(columns, slot, "transparency"),
                    )
                }
                StoredNightSlots(
                    night = LocalDate.parse((n["night"] as JsonPrimitive).content),
                    duskUtc = instantField(n, "duskUtc"),
                    dawnUtc = instantField(n, "dawnUtc"),
                    slots = slots,
                )
            }
            val source = stringField(obj, "source") ?: return null
            StoredForecast(
                source = source,
                staleCacheTag = stringField(obj, "staleCacheTag"),
                latitude = (obj["latitude"] as JsonPrimitive).content.toDouble(),
                longitude = (obj["longitude"] as JsonPrimitive).content.toDouble(),
                fetchedAtUtc = instantField(obj, "fetchedAtUtc"),
                recordedAtUtc = instantField(obj, "recordedAtUtc"),
                columns = columns,
                hash = stringField(obj, "hash") ?: "",
                nights = nights,
            )
        }.getOrNull()
    }

    /**
     * Returns null when the column is absent, the row is too short, the value is not a primitive,
     * it is JSON null, or it is not an integer (so "40.5" gives null). A long outside Int range
     * keeps only its low 32 bits.
     */
    private fun columnValue(columns: List<String>, slot: JsonArray, column: String): Int? {
        val index = columns.indexOf(column)
        if (index < 0) return null
        val value = slot.getOrNull(index) as? JsonPrimitive ?: return null
        if (value is JsonNull) return null
        return value.longOrNull?.toInt()
    }

    private fun stringField(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Unparseable text gives null for this field instead of rejecting the whole record.
     */
    private fun instantField(obj: JsonObject, key: String): Instant? {
        val text = stringField(obj, key) ?: return null
        return runCatching { Instant.parse(text) }.getOrNull()
    }

    /** The night list a forecast batch is recorded under: one night per dusk-to-dawn window. */
    fun toPlannedNights(
        nights: List<LongRange>,
        location: Location,
    ): List<PlannedNight> {
        // Each window's date is the one TwilightCalculator.localDateOf gives for its midpoint,
        // computed with integer division: a window of 1000..5000 uses 3000. The window's last
        // value is passed on as dawn.
        return nights.map { w ->
            PlannedNight(
                TwilightCalculator.localDateOf(w.first + (w.last - w.first) / 2, location),
                w.first,
                w.last,
            )
        }
    }

    /**
     * Uses the cached fetch time only when the cache entry for these coordinates and source holds
     * exactly the decoded slots, by list equality; any other case, including no entry, returns
     * fallback.
     */
    fun cachedFetchedAtOr(location: Location, source: String, decoded: List<ForecastSlot>, fallback: Long): Long {
        val cached = ForecastCache.findForecast(location.latitude, location.longitude, source)
            ?: return fallback
        return if (cached.slots == decoded) cached.fetchedAtEpochSec else fallback
    }

    /**
     * Only the failure message is kept: null means success, no manifest, a stub source, or history
     * turned off.
     */
    fun recordMessage(
        manifestPath: Path?,
        source: String,
        tag: String?,
        provider: String,
        location: Location,
        fetchedAt: Long?,
        decoded: List<ForecastSlot>,
        nights: List<LongRange>,
        recordedAt: Long = Instant.now().epochSecond,
        writerHostId: String? = null,
    ): String? {
        return writeHistory(
            manifestPath, source, tag, provider, location, fetchedAt, decoded, nights, recordedAt, writerHostId,
        )?.message
    }

    /**
     * Builds and writes the record for one forecast fetch. Any failure is returned as a
     * message and leaves the plan untouched.
     */
    fun writeHistory(
        manifestPath: Path?,
        source: String,
        tag: String?,
        provider: String,
        location: Location,
        fetchedAt: Long?,
        decoded: List<ForecastSlot>,
        nights: List<LongRange>,
        recordedAt: Long = Instant.now().epochSecond,
        writerHostId: String? = null,
    ): WriteResult? {
        // Without a plan path there is nowhere to record, so no result is returned at all.
        if (manifestPath == null) return null
        // Checked before any input is built, so a disabled history does no work.
        if (isHistoryDisabled()) return WriteResult(WriteOutcome.DISABLED, null)
        return try {
            // A stub source makes buildInput return null, and that null is returned as no result.
            val input = buildInput(
                source, tag, provider, location.latitude, location.longitude,
                fetchedAt, recordedAt, decoded, toPlannedNights(nights, location),
            ) ?: return null
            writeRecord(manifestPath, input, writerHostId)
        } catch (e: Exception) {
            WriteResult(
                null,
                ("The forecast history beside " + manifestPath.fileName + " could not be kept (" +
                    e.javaClass.simpleName + ": " + e.message + "); this plan is unaffected."),
            )
        }
    }

    /**
     * The disabled check is repeated because this method can also be called directly. Its
     * duplicate test compares site, source, tag and hash but not fetch time, so a refetch with
     * identical content is reported as DUPLICATE and nothing is written.
     */
    fun writeRecord(manifestPath: Path, input: ForecastInput, writerHostId: String?): WriteResult {
        return try {
            if (isHistoryDisabled()) return WriteResult(WriteOutcome.DISABLED, null)
            // A stored record of the same site, source and stale tag with the same hash
            // means there is nothing new to record.
            val stored = loadStoredRecords(manifestPath, false)
            val present = stored.records.any { r ->
                r.siteKey == input.siteKey &&
                    r.source == input.source &&
                    r.staleCacheTag == input.staleCacheTag &&
                    r.hash == input.hash
            }
            if (present) {
                return WriteResult(WriteOutcome.DUPLICATE, null)
            }
            // The record becomes a row of the shared store; without a store it is
            // appended to this host's history file.
            val line = encodeRecord(input)
            if (!writeRow(manifestPath, line)) {
                // The fallback file belongs to writerHostId when one is given, else to this host's
                // label; the outcome is WRITTEN either way.
                appendLine(historyPathFor(manifestPath, writerHostId ?: HostIdentity.buildHostLabel()), line)
            }
            WriteResult(WriteOutcome.WRITTEN, null)
        } catch (e: Exception) {
            WriteResult(
                null,
                ("The forecast history beside " + manifestPath.fileName + " could not be kept (" +
                    e.javaClass.simpleName + ": " + e.message + "); this plan is unaffected."),
            )
        }
    }

    /**
     * Reads the file's last byte and adds a newline first if the file does not already end in one,
     * so a file ending in "}" receives "\n{…}\n". A "\r\n" ending already has '\n' as its last
     * byte. CREATE makes the first append create the file.
     */
    private fun appendLine(target: Path, line: String) {
        val needsLeadingBreak =
            Files.exists(target) && Files.size(target) > 0 &&
                Files.newByteChannel(target).use { channel ->
                    channel.position(channel.size() - 1)
                    val last = ByteBuffer.allocate(1)
                    channel.read(last)
                    last[0] != '\n'.code.toByte()
                }
        Files.writeString(
            target,
            (if (needsLeadingBreak) "\n" else "") + line + "\n",
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND,
            StandardOpenOption.WRITE,
        )
    }

    /**
     * hash is computed once, on first use, from columns and nights; siteKey is recomputed from the
     * raw coordinates on every access.
     */
    class ForecastInput(
        val source: String,
        val staleCacheTag: String?,
        val latitude: Double,
        val longitude: Double,
        val fetchedAtEpochSec: Long?,
        val recordedAtEpochSec: Long,
        val columns: List<String>,
        val nights: List<NightSlots>,
    ) {
        val hash: String by lazy { computeHash(columns, nights) }

        val siteKey: String
            get() = formatSiteKey(latitude, longitude)
    }

    /**
     * Each slot row follows the layout of ForecastInput.columns: the epoch first, then one
     * nullable value per column.
     */
    class NightSlots(
        val night: LocalDate,
        val duskEpochSec: Long,
        val dawnEpochSec: Long,
        val slots: List<List<Long?>>,
    )

    /**
     * DUPLICATE means a matching record already existed; DISABLED means the history property
     * turned writing off.
     */
    enum class WriteOutcome {
        WRITTEN,
        DUPLICATE,
        DISABLED,
    }

    /**
     * Dusk and dawn are epoch seconds, used as the bounds of the slot filter in buildInput.
     */
    data class PlannedNight(
        val night: LocalDate,
        val duskEpochSec: Long,
        val dawnEpochSec: Long,
    )

    /** Outcome of a capture write: [outcome] set when it completed (including duplicates), [message] when it failed. */
    class WriteResult(val outcome: WriteOutcome?, val message: String?)

    /**
     * exists is false only for EMPTY_HISTORY; the two counts come from file lines only.
     */
    class HistoryLoad(
        val records: List<StoredForecast>,
        val exists: Boolean,
        val unknownLines: Int = 0,
        val malformedLines: Int = 0,
    ) {
        /**
         * A record covering several nights is returned for each of them.
         */
        fun recordsForNight(night: LocalDate): List<StoredForecast> {
            return records.filter { g -> g.nights.any { n -> n.night == night } }
        }
    }

    /**
     * Data-class equality compares every field, including the nested nights and slots.
     */
    data class StoredForecast(
        val source: String,
        val staleCacheTag: String?,
        val latitude: Double,
        val longitude: Double,
        val fetchedAtUtc: Instant?,
        val recordedAtUtc: Instant?,
        val columns: List<String>,
        val hash: String,
        val nights: List<StoredNightSlots>,
    ) {
        val siteKey: String
            get() = formatSiteKey(latitude, longitude)
    }

    data class StoredNightSlots(
        val night: LocalDate,
        val duskUtc: Instant?,
        val dawnUtc: Instant?,
        val slots: List<StoredSlot>,
    )

    /**
     * Each value is null when its column is missing from the record or holds a JSON null.
     */
    data class StoredSlot(
        val epochSec: Long,
        val cloudPct: Int?,
        val seeing: Int?,
        val transparency: Int?,
    )
}
