/*
 * Caches per-frame luminance statistics so that each image file is decoded only once per content
 * version. Each load reads the file's size and mtime, checks the in-memory map, and calls the
 * decoder only on a miss or a stale entry. A finite result is then stored and the whole map is
 * written back. The synchronized lookup and insert both pull the disk file into the map on first
 * use, and every insert rewrites all entries through the file-backed cache.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.store.CacheRow
import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.MirrorDoc
import com.taldarix.nightfront.store.RowSync
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.math.abs
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Persistent per-frame level statistics: a cache of the baseline luminance statistics
 * (median / low / mad / black / white), keyed by the normalized path and validated by
 * file [FrameLevelStore.Entry.size] + mtime.
 *
 * Lazy one-shot load, atomic-rename full-rewrite save; a failed or unknown-schema load
 * leaves the cache empty (never throws), and on a schema mismatch the merge keeps the
 * side with the current schema.
 *
 * @param cacheFile on-disk location; `null` = memory-only.
 * @param decoder  the decode used on a cache miss.
 */
class FrameLevelStore(
    private val cacheFile: Path?,
    private val decoder: (Path) -> LoadResult,
) : FrameLoader {
    /**
     * Holds the size and mtime captured when the entry was stored; a later lookup reuses it only
     * if both values still match exactly.
     */
    @Serializable
    internal data class Entry(
        val size: Long,
        val mtimeMillis: Long,
        val median: Float,
        val low: Float,
        val mad: Float,
        val blackLevel: Float,
        val whiteLevel: Float,
    )

    @Serializable
    internal data class StoreFile(
        val schemaVersion: Int = SCHEMA_VERSION,
        val entries: Map<String, Entry> = emptyMap(),
    )

    @Serializable
    private data class SchemaHeader(val schemaVersion: Int)

    /**
     * Insertion order doubles as eviction order, and the synchronized methods guard access.
     */
    private val entries = LinkedHashMap<String, Entry>()
    /**
     * Set before the disk read is tried, so a failed read is not repeated.
     */
    private var loaded = false
    private val diskStore: FileBackedCache<StoreFile, CacheRow>? = cacheFile?.let { path ->
        FileBackedCache(
            store = LocalStore.FACTORY.openAt(path.toAbsolutePath().parent),
            path = path,
            rows = RowSync.NamespaceSync("frame-levels"),
            serializer = StoreFile.serializer(),
            format = json,
            encode = { doc -> doc.toMirrorDoc() },
            decode = { record -> record.toStoreFile() },
            merge = { ours, disk -> merge(ours, disk) },
        )
    }

    private fun parse(raw: String): StoreFile = json.decodeFromString(StoreFile.serializer(), raw)

    /**
     * The decoder runs outside any lock, so concurrent misses on one path may each decode it, and
     * the last insert wins.
     */
    override fun load(path: Path): LoadResult {
        val abs = path.toAbsolutePath().normalize()
        val size: Long
        val mtimeMillis: Long
        try {
            size = Files.size(abs)
            mtimeMillis = Files.getLastModifiedTime(abs).toMillis()
        } catch (t: Throwable) {
            // A file whose size or mtime cannot be read is reported as unreadable without calling
            // the decoder.
            return LoadResult.Unreadable("cannot read file: ${t.message}")
        }
        val key = CaseFolder.normalize(abs.toString())
        cachedLevels(key, size, mtimeMillis)?.let { return it }
        val result = decoder(abs)
        if (result is LoadResult.Ok) {
            val l = result.levels
            // This comparison is false for NaN and for infinities, so such results are returned to
            // the caller but never cached.
            val allFinite = listOf(l.median, l.low, l.mad, l.blackLevel, l.whiteLevel).all { abs(it) <= Float.MAX_VALUE }
            if (allFinite) {
                putEntry(key, Entry(size, mtimeMillis, l.median, l.low, l.mad, l.blackLevel, l.whiteLevel))
            }
        }
        return result
    }

    @Synchronized
    private fun cachedLevels(key: String, size: Long, mtimeMillis: Long): LoadResult? {
        ensureLoaded()
        val entry = entries[key] ?: return null
        if (entry.size != size || entry.mtimeMillis != mtimeMillis) return null
        return LoadResult.Ok(
            FrameLevels(
                median = entry.median,
                low = entry.low,
                mad = entry.mad,
                blackLevel = entry.blackLevel,
                whiteLevel = entry.whiteLevel,
            ),
        )
    }

    @Synchronized
    private fun putEntry(key: String, entry: Entry) {
        ensureLoaded()
        // Removing the key before putting it moves it to the end of the order, so a rewritten key
        // counts as newest.
        entries.remove(key)
        entries[key] = entry
        // With 5000 entries, a new key brings the count to 5001, and the oldest inserted key is
        // dropped.
        while (entries.size > MAX_ENTRIES) entries.remove(entries.keys.first())
        persist()
    }

    private fun MirrorDoc<CacheRow>.toStoreFile(): StoreFile {
        // Only the schema version is read from the header; if two rows share a key, the later row
        // wins.
        val header = json.decodeFromString(SchemaHeader.serializer(), this.header)
        return StoreFile(
            header.schemaVersion,
            rows.associate { cr -> cr.key to json.decodeFromString(Entry.serializer(), cr.valueJson) },
        )
    }

    private fun StoreFile.toMirrorDoc(): MirrorDoc<CacheRow> {
        // Built by hand to match the shape that the header decoder expects.
        val header = "{\"schemaVersion\":$schemaVersion}"
        val rows = entries.map { (key, entry) -> CacheRow(key, json.encodeToString(Entry.serializer(), entry), 0L) }
        return MirrorDoc(header, rows)
    }

    private fun ensureLoaded() {
        if (loaded) return
        loaded = true
        val disk = diskStore ?: return
        runCatching {
            // This return exits ensureLoaded itself, and runCatching swallows any parse or read
            // error, leaving the map empty.
            val file = disk.load(this::parse) ?: return
            // Only entries written with the current schema are taken over.
            when (file.schemaVersion) {
                SCHEMA_VERSION -> entries.putAll(file.entries)
                else -> Unit
            }
        }
    }

    private fun persist() {
        val path = cacheFile ?: return
        runCatching {
            // Snapshots the map so the saved document does not change if the map is modified
            // later.
            val file = StoreFile(SCHEMA_VERSION, LinkedHashMap(entries))
            val write = { writeAtomically(path, file) }
            val disk = diskStore
            if (disk == null) write() else disk.save(file, write)
        }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private const val SCHEMA_VERSION = 1
        private const val MAX_ENTRIES = 5000

        /**
         * If both sides are version 1, the result is the union and disk entries replace ours on
         * equal keys. If only one side is version 1, that side is kept whole.
         */
        private fun merge(ours: StoreFile, disk: StoreFile): StoreFile =
            if (ours.schemaVersion != disk.schemaVersion) {
                if (disk.schemaVersion == SCHEMA_VERSION) disk else ours
            } else {
                ours.copy(entries = LinkedHashMap(ours.entries).apply { putAll(disk.entries) })
            }

        /**
         * The JSON is written to a sibling ".tmp" file and then atomically renamed over the
         * target, so readers see either the old or the new content.
         */
        private fun writeAtomically(path: Path, file: StoreFile) {
            Files.createDirectories(path.parent)
            val tmp = path.resolveSibling("${path.fileName}.tmp")
            Files.writeString(tmp, json.encodeToString(StoreFile.serializer(), file))
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }

        /** Lazily created JVM-wide instance, persisted under the user's config directory. */
        val shared: FrameLevelStore by lazy {
            FrameLevelStore(defaultCacheFile(), PreviewLoader.Companion::loadStatistics)
        }

        /**
         * Resolves to <home>/.config/nightfront/frame-levels.json.
         */
        private fun defaultCacheFile(): Path {
            val home = System.getProperty("user.home")
            return Path.of(home, ".config", "nightfront", "frame-levels.json")
        }
    }
}
