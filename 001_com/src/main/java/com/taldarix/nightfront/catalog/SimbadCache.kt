package com.taldarix.nightfront.catalog

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Persistent cache of SIMBAD lookups, stored as a JSON map keyed by the normalized
 * object name. Every new record is written back to disk immediately.
 */
class SimbadCache(private val cachePath: Path = defaultPath()) {
    private val records = mutableMapOf<String, SimbadRecord>()

    init {
        load()
    }

    /**
     * Both accessors lock the instance, so a put and its file write finish before another get or
     * put starts.
     */
    @Synchronized
    operator fun get(key: String): SimbadRecord? = records[normalizeKey(key)]

    @Synchronized
    fun put(key: String, record: SimbadRecord) {
        records[normalizeKey(key)] = record
        // The whole map is rewritten on every put, so write cost grows with cache size.
        save()
    }

    private fun load() {
        if (!Files.exists(cachePath)) return
        try {
            val text = cachePath.readText()
            val loaded = json.decodeFromString(
                MapSerializer(String.serializer(), SimbadRecord.serializer()),
                text
            )
            // Keys are taken from the file as stored, without passing through normalizeKey again.
            records.putAll(loaded)
        } catch (e: Throwable) {
            // A corrupt cache file should not break startup; it will be rebuilt.
            System.err.println("SIMBAD cache load failed (will rebuild): ${e.message}")
        }
    }

    private fun save() {
        try {
            cachePath.parent?.let { Files.createDirectories(it) }
            val text = json.encodeToString(
                MapSerializer(String.serializer(), SimbadRecord.serializer()),
                records
            )
            cachePath.writeText(text)
        } catch (e: Throwable) {
            // A failed save keeps the record in memory; it reaches disk with the next successful
            // save.
            System.err.println("SIMBAD cache save failed: ${e.message}")
        }
    }

    companion object {
        private val json = Json { encodeDefaults = false }

        fun normalizeKey(key: String): String {
            // Trimming and uppercasing first lets "m45 " and "M 45" share a key; the last replace
            // collapses runs such as "NGC  2392" to one space.
            val uppered = key.trim().uppercase()
            // Insert a space between a catalog letter prefix and a digit ("M45"->"M 45",
            // "NGC2392"->"NGC 2392") so the contiguous and spaced forms share one key. Only
            // letters are split, so "EtaCarinae" is unaffected and stays one token.
            return uppered
                .replace(Regex("([A-Z]+)(\\d)"), "$1 $2")
                .replace(Regex("\\s+"), " ")
        }

        fun defaultPath(): Path = Path.of(
            System.getProperty("user.home"),
            ".config", "nightfront", "simbad_cache.json"
        )
    }
}
