package com.taldarix.nightfront.app

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Startup half of the "Import settings from another computer" feature.
 *
 * The decoded choices are parked as a pending-import file under the config
 * directory, and this type merges them into the saved preferences the next
 * time the app starts.
 *
 * Everything writes through [AppPreferences.applyImport]; the pending copy is
 * only removed after a successful write, so it stays on disk for the next
 * attempt otherwise.
 */
object PreferencesImporter {

    /**
     * What the startup merge did, for the Preferences screen to report.
     * Kept for the running session only.
     */
    sealed interface ImportResult {
        /** The import was merged in and written. [backup] is the backup the write made. */
        data class Applied(val backup: Path?) : ImportResult

        /** The import is still waiting because another instance holds the lock. */
        data object Deferred : ImportResult

        /** Nothing was imported, with the reason worth showing. */
        data class Kept(val reason: String) : ImportResult

        /** Nothing was pending and nothing happened. */
        data object None : ImportResult
    }

    /** Recorded by [runImport]; [ImportResult.None] until then. */
    @Volatile
    var outcome: ImportResult = ImportResult.None
        private set

    /** The real config directory, `~/.config/nightfront`. */
    fun configDirectory(): Path = Path.of(System.getProperty("user.home"), ".config", "nightfront")

    /** Where a pending import waits for the next launch. */
    fun pendingImportDirectory(configDirectory: Path): Path = configDirectory.resolve(PENDING_IMPORT_DIRECTORY)

    /** The pending import's preferences file. */
    fun preferencesFile(configDirectory: Path): Path =
        pendingImportDirectory(configDirectory).resolve("prefs.json")

    /** True when an import is waiting to be merged. */
    fun hasPendingImport(configDirectory: Path): Boolean = Files.isRegularFile(preferencesFile(configDirectory))

    /**
     * Parks [settings] as this computer's pending import, overwriting any
     * earlier pending copy.
     *
     * @return null when the pending import was written, or a reason when it
     * could not be.
     */
    fun savePreferences(settings: JsonObject, configDirectory: Path): String? {
        val target = preferencesFile(configDirectory)
        // The temporary file sits next to the target so the move stays within one directory and
        // file system.
        val temporary = target.resolveSibling("prefs.json.tmp")
        return try {
            Files.createDirectories(target.parent)
            Files.writeString(temporary, jsonWriter.encodeToString(JsonObject.serializer(), settings))
            try {
                // The temporary file is moved into place so a launch never reads a half-written
                // prefs.json. The plain move below is the fallback for file systems that cannot
                // move atomically, and it may not be atomic.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
            }
            null
        } catch (e: Exception) {
            // On failure the temporary copy is removed so it cannot pile up. Any earlier pending
            // prefs.json is left untouched.
            runCatching { Files.deleteIfExists(temporary) }
            "the preferences could not be saved for the next launch (${e.message ?: e::class.java.simpleName})"
        }
    }

    /** The pending import's settings, or null when none can be read. */
    fun readPendingPreferences(configDirectory: Path): JsonObject? = runCatching {
        // A leading byte order mark is dropped before parsing.
        val text = Files.readString(preferencesFile(configDirectory)).removePrefix("\ufeff")
        // Valid JSON that is not an object counts as unreadable, the same as a missing or
        // malformed file.
        jsonReader.parseToJsonElement(text) as? JsonObject
    }.getOrNull()

    /**
     * Merges the pending [settings] into the currently saved [current], typed:
     * the current preferences are encoded, merged as JSON and decoded again.
     */
    fun mergePreferences(current: AppPreferencesData, settings: JsonObject): AppPreferencesData =
        jsonReader.decodeFromJsonElement(
            AppPreferencesData.serializer(),
            mergeSettings(jsonWriter.encodeToJsonElement(AppPreferencesData.serializer(), current) as JsonObject, settings),
        )

    /**
     * Merges the pending [settings] into the currently saved [current],
     * field by field. A field the import carries replaces this computer's
     * value unless it is one of the special cases below; a field it does not
     * carry keeps this computer's value.
     */
    fun mergeSettings(current: JsonObject, settings: JsonObject): JsonObject {
        // Starting from a copy of current keeps fields the import lacks and keeps their order.
        // Keys that only the import has are appended after them.
        val merged = LinkedHashMap<String, JsonElement>(current)
        for ((key, value) in settings) {
            merged[key] = when (key) {
                // Imported peers, with local tokens carried over and local-only peers appended.
                "remotePeers" -> mergeRemotePeers(value, current[key])
                // Imported files first, then this computer's other files, trimmed to the cap.
                "recentFiles" -> mergeFileList(value, current[key], RECENT_FILES_CAP)
                "openFiles" -> mergeFileList(value, current[key], Int.MAX_VALUE)
                // Per-key maps: imported entries merged over this computer's.
                "processingBySystem" -> mergeObjects(value, current[key])
                "remoteServerByHost" -> mergeObjects(value, current[key])
                "ninaLogsBySystem" -> mergeObjects(value, current[key])
                "phd2LogsBySystem" -> mergeObjects(value, current[key])
                // Imported fields win, except the `added` list, which is merged by id.
                "notifications" -> mergeAddedLists(value, current[key])
                "skyImagery" -> mergeAddedLists(value, current[key])
                else -> value
            }
        }
        return JsonObject(merged)
    }

    /**
     * Union at the file level, capped at [cap]. The import's list leads; this
     * computer's files that the import does not have follow.
     */
    private fun mergeFileList(foreign: JsonElement, current: JsonElement?, cap: Int): JsonElement {
        // A field that is not an array is taken from the import as it is.
        val importedArray = foreign as? JsonArray ?: return foreign
        // seen.add returns false for a path already present, so local duplicates and paths the
        // import already has are skipped. For example, imported [a, b], local [b, c, d] and cap 3
        // give [a, b, c].
        val seen = importedArray.mapNotNull { (it as? JsonPrimitive)?.content }.toMutableSet()
        // With no local list, the imported list is still trimmed to the cap.
        val ours = current as? JsonArray ?: return if (importedArray.size <= cap) importedArray
        else JsonArray(importedArray.take(cap))
        val additions = ours.filter { element ->
            val path = (element as? JsonPrimitive)?.content
            path != null && seen.add(path)
        }
        return JsonArray((importedArray + additions).take(cap))
    }

    /** The entry's `id`, or null when it has none. */
    private fun elementId(element: JsonElement): String? =
        (element as? JsonObject)?.get("id")?.let { (it as? JsonPrimitive)?.content }

    /**
     * The imported remote peers, with this computer's token carried over by
     * `id` where the imported peer has none and the local one has one. Then
     * this computer's peers that the import does not have are appended.
     */
    private fun mergeRemotePeers(foreign: JsonElement, current: JsonElement?): JsonElement {
        val importedArray = foreign as? JsonArray ?: return foreign
        // With no local array, appendNewById has nothing to add, so the imported peers are
        // returned unchanged.
        val ours = current as? JsonArray ?: return appendNewById(importedArray, current)
        // If this computer has duplicate ids, the last peer with that id supplies the token.
        val localById = ours.mapNotNull { peer -> elementId(peer)?.let { it to peer } }.toMap()
        val carried = importedArray.map { imported ->
            val local = (elementId(imported)?.let(localById::get) as? JsonObject)?.get("token")
            // A token is carried over only when the imported peer's token is missing, JSON null or
            // an empty string, and this computer's token for the same id is none of those.
            if (imported is JsonObject && local != null &&
                imported["token"].let { it.isEmptyValue() } && !local.isEmptyValue()
            ) {
                JsonObject(LinkedHashMap(imported).apply { this["token"] = local })
            } else {
                imported
            }
        }
        return appendNewById(JsonArray(carried), current)
    }

    /**
     * The [imported] entries, followed by this computer's entries whose `id`
     * the import does not have. Entries without an `id` on this computer's side
     * are dropped.
     */
    private fun appendNewById(imported: JsonElement, current: JsonElement?): JsonElement {
        val importedArray = imported as? JsonArray ?: return imported
        val importedIds = importedArray.mapNotNull { elementId(it) }.toSet()
        val ours = (current as? JsonArray) ?: emptyList<JsonElement>()
        val additions = ours.filter { element ->
            val id = elementId(element)
            // Local entries without an id are dropped. Imported entries are kept whether or not
            // they have an id.
            id != null && id !in importedIds
        }
        return JsonArray(importedArray + additions)
    }

    /**
     * Per-key merge of the imported map over this computer's: keys only this
     * computer has survive, and imported values win, merged two levels deep.
     */
    private fun mergeObjects(foreign: JsonElement, current: JsonElement?): JsonElement {
        val importedMap = foreign as? JsonObject ?: return foreign
        val ourMap = current as? JsonObject ?: return foreign
        val merged = LinkedHashMap<String, JsonElement>(ourMap)
        for ((key, value) in importedMap) {
            // Depth 2 merges each entry's fields and one level inside them. Objects nested deeper
            // than that are replaced wholesale by the imported value.
            merged[key] = mergeEntries(value, ourMap[key], 2)
        }
        return JsonObject(merged)
    }

    /** Nested object merge for [mergeObjects], limited to [depth] more levels. */
    private fun mergeEntries(foreign: JsonElement, current: JsonElement?, depth: Int): JsonElement {
        val importedMap = foreign as? JsonObject ?: return foreign
        // When this computer's value is not an object, the imported value replaces it.
        val ourMap = current as? JsonObject ?: return foreign
        // Checked after the type tests, so at depth 0 an imported object replaces the local one
        // instead of merging with it.
        if (depth <= 0) return foreign
        val merged = LinkedHashMap<String, JsonElement>(ourMap)
        for ((key, value) in importedMap) {
            merged[key] = mergeEntries(value, ourMap[key], depth - 1)
        }
        return JsonObject(merged)
    }

    /**
     * Imported fields win over this computer's, except the `added` list,
     * which is merged by identity.
     */
    private fun mergeAddedLists(foreign: JsonElement, current: JsonElement?): JsonElement {
        val importedMap = foreign as? JsonObject ?: return foreign
        val ourMap = current as? JsonObject ?: return foreign
        val merged = LinkedHashMap<String, JsonElement>(ourMap)
        for ((key, value) in importedMap) {
            merged[key] = when (key) {
                "added" -> appendNewById(value, ourMap[key])
                else -> value
            }
        }
        return JsonObject(merged)
    }

    /**
     * A token that is an empty string counts as absent, the same as a missing token or JSON null.
     */
    private fun JsonElement?.isEmptyValue(): Boolean =
        this == null || this == JsonNull || (this is JsonPrimitive && content.isEmpty())

    /**
     * Applies a pending import, if one is waiting and this instance gets the
     * lock. The result is recorded in [outcome] and, unless nothing was
     * pending, printed to the console.
     */
    fun runImport(
        configDirectory: Path = configDirectory(),
        lock: SingleInstanceLock = SingleInstanceLock.instance(),
        tryUpdate: (((AppPreferencesData) -> AppPreferencesData) -> AppPreferences.ImportOutcome) =
            AppPreferences::applyImport,
    ): ImportResult {
        // With nothing pending, the lock is never touched.
        if (!hasPendingImport(configDirectory)) {
            outcome = ImportResult.None
            return outcome
        }
        return when (val lockResult = lock.tryAcquire()) {
            // Another instance is running, so the pending file is left for a later launch.
            SingleInstanceLock.LockResult.HeldElsewhere -> {
                outcome = ImportResult.Deferred
                outcome
            }
            is SingleInstanceLock.LockResult.Unavailable -> {
                outcome = ImportResult.Kept(lockResult.reason)
                outcome
            }
            is SingleInstanceLock.LockResult.Acquired -> try {
                // The pending file is read and merged only while the lock is held, so no other
                // instance writes preferences in between.
                val incoming = readPendingPreferences(configDirectory)
                if (incoming == null) {
                    ImportResult.Kept("the waiting import (${preferencesFile(configDirectory)}) could not be read")
                } else {
                    when (val written = tryUpdate { current -> mergePreferences(current, incoming) }) {
                        is AppPreferences.ImportOutcome.Written -> {
                            // The pending copy is removed only after a confirmed write. Every
                            // other outcome leaves it on disk to be retried.
                            deleteRecursively(pendingImportDirectory(configDirectory))
                            ImportResult.Applied(written.backup)
                        }
                        is AppPreferences.ImportOutcome.NotReadable -> ImportResult.Kept(written.reason)
                        is AppPreferences.ImportOutcome.Failed -> ImportResult.Kept(written.reason)
                    }
                }
            } finally {
                // Released in finally, so the lock is freed even if reading or the update throws.
                lockResult.release()
            }
        }.also { result ->
            outcome = result
            if (result !is ImportResult.None) {
                // A failing console write must not turn a finished import into an exception.
                runCatching { System.err.println("NightFront: import from another computer: $result") }
            }
        }
    }

    private fun deleteRecursively(directory: Path) {
        if (!directory.exists() || !directory.isDirectory()) return
        // Deletion errors are ignored. Any prefs.json left behind still counts as pending at the
        // next launch.
        runCatching {
            Files.walk(directory).use { paths ->
                // Deepest paths first, so directories are empty when deleted.
                paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
            }
        }
    }

    private const val PENDING_IMPORT_DIRECTORY = "pending-import"
    private const val RECENT_FILES_CAP = 10

    private val jsonReader = Json {
        // Fields this computer's AppPreferencesData does not know are ignored instead of failing
        // the decode.
        ignoreUnknownKeys = true
        // A null or unknown value for a field that cannot hold it falls back to that field's
        // default.
        coerceInputValues = true
    }
    private val jsonWriter = Json {
        prettyPrint = true
        // Defaults are encoded too, so every local field is present in the JSON that the merge
        // compares against.
        encodeDefaults = true
    }
}
