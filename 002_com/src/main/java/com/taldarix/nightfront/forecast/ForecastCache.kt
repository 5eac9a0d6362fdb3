package com.taldarix.nightfront.forecast

import com.taldarix.nightfront.store.CacheRow
import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.MirrorDoc
import com.taldarix.nightfront.store.RowSync
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.writeText
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A file-backed, coordinate-keyed forecast cache.
 *
 * The full file is written atomically (a sibling temp file moved over the target). Storing is
 * best-effort: failures are swallowed so the caller can still return its freshly fetched forecast.
 *
 * Entries are keyed by BOTH coordinate and forecast source tag, so results from different sources
 * never overwrite each other merely because they were fetched for the same location.
 */
object ForecastCache {
    /** Format used to write the cache file and its snapshot rows. */
    private val writerFormat = Json { prettyPrint = true; encodeDefaults = true }
    /** Format used to read the cache file and its snapshot rows. */
    private val readerFormat = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Process-local exclusion: every read-merge-write in this object is gated by this mutex, so
     * concurrent callers cannot interleave their loads and saves and clobber each other's writes.
     */
    private val mutex = Mutex()
    /** Path to the on-disk cache (`~/.config/nightfront/forecast-cache.json`). */
    fun cacheFile(): Path = Path.of(System.getProperty("user.home"), ".config", "nightfront", "forecast-cache.json")
    /** The file-backed store for the cache, with its snapshot and merge functions. */
    private fun createCache(): FileBackedCache<ForecastCacheData, CacheRow> = FileBackedCache(
        LocalStore.openAt(cacheFile().parent),
        cacheFile(),
        RowSync.NamespaceSync("forecast"),
        ForecastCacheData.serializer(),
        writerFormat,
        ForecastCache::toSnapshot,
        ForecastCache::fromSnapshot,
        { local, other -> mergeCaches(local, other) },
    )
    /**
     * The raw-text reader handed to the store's load; the store decides which text it gets.
     */
    private fun parse(raw: String): ForecastCacheData = readerFormat.decodeFromString(ForecastCacheData.serializer(), raw)
    /**
     * Any failure, or a load that returns null, yields an empty cache, so an unreadable or missing
     * file reads as having no entries.
     */
    private fun loadCache(): ForecastCacheData = runCatching {
        createCache().load(::parse) ?: ForecastCacheData()
    }.getOrDefault(ForecastCacheData())

    /** Rounds to two decimal places. */
    private fun roundCoordinate(value: Double): Double = (value * 100).roundToInt() / 100.0

    /**
     * Nearby points share one key. For example, (51.4789, 5.1234) becomes "51.48,5.12".
     */
    private fun coordinateKey(latitude: Double, longitude: Double): String =
        "${roundCoordinate(latitude)},${roundCoordinate(longitude)}"

    /**
     * The tag follows a "|", as in "51.48,5.12|tag", so sources fetched for the same cell get
     * separate keys.
     */
    private fun entryKey(latitude: Double, longitude: Double, cacheTag: String): String =
        "${coordinateKey(latitude, longitude)}|$cacheTag"
    /** The cached forecast for [latitude]/[longitude] from [cacheTag]'s provider, or null. */
    fun findForecast(latitude: Double, longitude: Double, cacheTag: String): CachedForecast? {
        val data = loadCache()
        // Tagged keys are checked first; coordinate-only entries are only a fallback.
        data.entries[entryKey(latitude, longitude, cacheTag)]?.let { return it }
        // Entries stored under the coordinate alone are used only when their source tag matches.
        val legacy = data.entries[coordinateKey(latitude, longitude)] ?: return null
        return legacy.takeIf { it.cacheTag == cacheTag }
    }
    /** Stores a fetched forecast; failures are swallowed so the caller can return the fetched data. */
    suspend fun storeForecast(forecast: CachedForecast) {
        mutex.withLock {
            runCatching {
                val newData = loadCache()
                val coordinateKey = coordinateKey(forecast.latitude, forecast.longitude)
                // A coordinate-only entry from this same source is dropped so it is not kept
                // beside the new tagged entry. Coordinate-only entries from other sources stay.
                val retainedEntries = newData.entries.filterNot { (key, entry) ->
                    key == coordinateKey && entry.cacheTag == forecast.cacheTag
                }
                // Adding under the tagged key replaces any earlier entry for the same cell and
                // source.
                newData.copy(
                    entries = retainedEntries + (entryKey(forecast.latitude, forecast.longitude, forecast.cacheTag) to forecast)
                ).also { updated ->
                    createCache().save(updated) {
                        // The written text is the whole updated cache, not just the new entry.
                        writeAtomically(writerFormat.encodeToString(ForecastCacheData.serializer(), updated))
                    }
                }
            }
        }
    }

    private fun writeAtomically(content: String) {
        val target = cacheFile()
        target.parent?.let { Files.createDirectories(it) }
        // The temp file sits in the target's directory so the move stays on one file system, which
        // ATOMIC_MOVE needs.
        val temp = Files.createTempFile(target.parent, "forecast-cache", ".tmp")
        try {
            temp.writeText(content)
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            // Removing the temp file keeps a failed write from leaving stray files. Rethrowing
            // lets storeForecast's runCatching absorb the failure.
            Files.deleteIfExists(temp)
            throw e
        }
    }

    /**
     * One row per entry, keyed by its cache key. Seconds become milliseconds, so 1_234 s becomes
     * 1_234_000 ms.
     */
    private fun toSnapshot(data: ForecastCacheData): MirrorDoc<CacheRow> = MirrorDoc(
        "{}",
        data.entries.map { (key, forecast) ->
            CacheRow(
                key,
                writerFormat.encodeToString(CachedForecast.serializer(), forecast),
                fetchedUtc = forecast.fetchedAtEpochSec * 1_000,
            )
        },
    )

    /**
     * This is the inverse of toSnapshot. If two rows share a key, associate keeps the last one.
     */
    private fun fromSnapshot(doc: MirrorDoc<CacheRow>): ForecastCacheData = ForecastCacheData(
        doc.rows.associate { row ->
            row.key to readerFormat.decodeFromString(CachedForecast.serializer(), row.valueJson)
        },
    )

    /**
     * Entries are merged per key, and each entry's fetchedAtEpochSec is the value compared.
     */
    private fun mergeCaches(local: ForecastCacheData, other: ForecastCacheData): ForecastCacheData =
        ForecastCacheData(
            FileBackedCache.mergeNewer(local.entries, other.entries) { forecast ->
                forecast.fetchedAtEpochSec
            }
        )
}
