/*
 * Keeps SIMBAD records in a synchronized in-memory map keyed by a spaced, uppercase form of the
 * object name. The map is filled once, at construction, from a file-backed store. Each put
 * rewrites the whole map through that store, passing a fallback that writes the JSON file
 * directly. Load and save errors go to stderr and are never thrown, so the cache keeps working
 * from memory alone.
 */
package com.taldarix.nightfront.catalog

import com.taldarix.nightfront.store.CacheRow
import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.MirrorDoc
import com.taldarix.nightfront.store.RowSync
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Two-layer cache for SIMBAD data: an in-memory map for speed, and a JSON
 * file on disk for persistence across app restarts.
 */
class SimbadCache(private val path: Path = defaultPath()) {

    /**
     * Each row holds one record as its own JSON string, with a fixed 0L third field. When maps
     * merge, `mine + theirs` lets theirs win on any shared key.
     */
    private val store = FileBackedCache<Map<String, SimbadRecord>, CacheRow>(
        LocalStore.openAt(path.toAbsolutePath().parent),
        path,
        RowSync.NamespaceSync("simbad"),
        mapSerializer,
        json,
        { map ->
            MirrorDoc(
                "{}",
                map.map { (key, value) ->
                    CacheRow(key, json.encodeToString(SimbadRecord.serializer(), value), 0L)
                },
            )
        },
        { doc ->
            doc.rows.associate { it.key to json.decodeFromString(SimbadRecord.serializer(), it.valueJson) }
        },
        { mine, theirs -> mine + theirs },
    )

    /**
     * Declared before the init block so the map exists when loadCache runs.
     */
    private val records = mutableMapOf<String, SimbadRecord>()

    init {
        loadCache()
    }

    private fun parse(s: String): Map<String, SimbadRecord> = json.decodeFromString(mapSerializer, s)

    @Synchronized
    fun getRecord(name: String): SimbadRecord? {
        val key = normalizeName(name)
        return records[key]
    }

    @Synchronized
    fun putRecord(name: String, record: SimbadRecord) {
        val key = normalizeName(name)
        records[key] = record
        saveCache()
    }

    private fun loadCache() {
        // A null load result or a failure both leave the map empty.
        runCatching { store.load(::parse)?.let { records.putAll(it) } }
            .onFailure { e ->
                System.err.println("SIMBAD cache load failed (will rebuild): ${e.message}")
            }
    }

    private fun saveCache() {
        runCatching {
            // Passes a copy, detached from later puts to the live map.
            store.save(records.toMap()) {
                path.parent?.let { Files.createDirectories(it) }
                path.writeText(json.encodeToString(mapSerializer, records))
            }
        }
            .onFailure { e -> System.err.println("SIMBAD cache save failed: ${e.message}") }
    }

    companion object {
        private val json = Json { encodeDefaults = false }

        private val mapSerializer = MapSerializer(String.serializer(), SimbadRecord.serializer())

        /**
         * For example, " ngc869 " becomes "NGC 869" and "m  31" becomes "M 31". Both getRecord and
         * putRecord use this key.
         */
        fun normalizeName(name: String): String {
            return name.trim()
                .uppercase()
                .replace(Regex("([A-Z]+)(\\d)"), "$1 $2")   // "NGC869" → "NGC 869"
                .replace(Regex("\\s+"), " ")                 // collapse spaces
        }

        fun defaultPath(): Path =
            Path.of(System.getProperty("user.home"), ".config", "nightfront", "simbad_cache.json")
    }
}
