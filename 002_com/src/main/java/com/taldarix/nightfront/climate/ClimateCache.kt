/*
 * Keeps site climate profiles in a JSON cache file, keyed by coordinates rounded to two decimals.
 * Every read and save builds a fresh FileBackedCache store from the adapters below. Reads fall
 * back to an empty cache when the load returns null or throws. saveProfile runs a reload, replace
 * and save sequence under a mutex, and mergeCaches passes fetchedAtEpochSec to mergeNewer as the
 * value to compare per key.
 */
package com.taldarix.nightfront.climate

import com.taldarix.nightfront.store.CacheRow
import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.MirrorDoc
import com.taldarix.nightfront.store.RowSync
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Historical-cloud cache keyed by rounded site coordinates. Best-effort on
 * read; write failures are returned as a [Result]. Entries are synced through
 * [FileBackedCache] with newest-wins per entry: each [SiteClimateProfile]'s
 * fetch time (`fetchedAtEpochSec`) is mapped to `updatedAtMillis`, so the
 * newest profile per site key wins.
 */
internal object ClimateCache {
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Unknown keys are ignored, so stored profiles that carry extra fields still decode.
     */
    private val lenientJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    val cacheFilePath: Path
        get() = Path.of(System.getProperty("user.home"), ".config", "nightfront", "climate-cache.json")

    fun createStore(): FileBackedCache<ClimateCacheData, CacheRow> = FileBackedCache(
        store = LocalStore.FACTORY.openAt(cacheFilePath.parent),
        path = cacheFilePath,
        rows = RowSync.NamespaceSync("climate"),
        serializer = ClimateCacheData.serializer(),
        format = json,
        encode = ::toStorage,
        decode = ::fromStorage,
        merge = ::mergeCaches,
    )

    private fun parse(raw: String): ClimateCacheData =
        lenientJson.decodeFromString(ClimateCacheData.serializer(), raw)

    /**
     * Any throwable, including a corrupt file, yields an empty cache, so findProfile returns null
     * instead of throwing and a following saveProfile starts from an empty map.
     */
    private fun loadCache(): ClimateCacheData {
        return try {
            createStore().load(::parse)
                ?: ClimateCacheData()
        } catch (_: Throwable) {
            ClimateCacheData()
        }
    }

    /**
     * For 47.6062: ×100 gives 4760.62, which rounds to 4761, so the result is 47.61; -122.3349
     * becomes -122.33.
     */
    private fun roundCoordinate(value: Double): Double =
        (value * 100).roundToInt().toDouble() / 100.0

    /**
     * Nearby points share a key, such as "47.61,-122.33"; Double.toString writes 47.6 rather than
     * 47.60.
     */
    private fun profileKey(lat: Double, lon: Double): String {
        return "${roundCoordinate(lat)},${roundCoordinate(lon)}"
    }

    fun findProfile(lat: Double, lon: Double): SiteClimateProfile? {
        return loadCache().entries[profileKey(lat, lon)]
    }

    /**
     * Blocks the calling thread. Errors thrown by the store's save come back as a failed Result.
     */
    fun saveProfile(profile: SiteClimateProfile): Result<Unit> = runBlocking {
        fileMutex.withLock {
            runCatching {
                val cache = loadCache()
                val key = profileKey(profile.latitude, profile.longitude)
                // Map plus replaces any earlier profile stored under the same key.
                val updated = cache.copy(entries = cache.entries + (key to profile))
                createStore().save(updated) {
                    cacheFilePath.parent?.let { Files.createDirectories(it) }
                    cacheFilePath.writeText(json.encodeToString(ClimateCacheData.serializer(), updated))
                }
            }
        }
    }

    private val fileMutex = Mutex()

    // --- FileBackedCache adapters ---

    private fun toStorage(data: ClimateCacheData): MirrorDoc<CacheRow> = MirrorDoc(
        "{}",
        rows = data.entries.map { (key, profile) ->
            CacheRow(
                key = key,
                valueJson = json.encodeToString(SiteClimateProfile.serializer(), profile),
                fetchedUtc = profile.fetchedAtEpochSec * 1000,
            )
        },
    )

    /**
     * If two rows share a key, associate keeps the last one.
     */
    private fun fromStorage(doc: MirrorDoc<CacheRow>): ClimateCacheData {
        val entries = doc.rows.associate { row ->
            row.key to lenientJson.decodeFromString(SiteClimateProfile.serializer(), row.valueJson)
        }
        return ClimateCacheData(entries)
    }

    private fun mergeCaches(local: ClimateCacheData, remote: ClimateCacheData): ClimateCacheData {
        val merged = FileBackedCache.mergeNewer(local.entries, remote.entries) { it.fetchedAtEpochSec }
        return ClimateCacheData(merged)
    }
}
