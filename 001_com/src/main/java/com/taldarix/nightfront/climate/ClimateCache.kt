package com.taldarix.nightfront.climate

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.math.roundToInt

/** Disk-backed cache for [SiteClimateProfile] entries.  Keyed by rounded
 *  coordinates (two decimal places, ~1.1 km grid).  Writes are
 *  protected by a Mutex. */
object ClimateCache {
    /**
     * Unknown keys are ignored so a file carrying extra fields still decodes.
     */
    private val readJson = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Default-valued fields such as source and userOverrides are still written out.
     */
    private val writeJson = Json { encodeDefaults = true; prettyPrint = true }
    /**
     * Only save takes this lock; lookup reads without it.
     */
    private val fileMutex = Mutex()

    val cacheFilePath: Path
        get() = Path.of(
            System.getProperty("user.home"),
            ".config", "nightfront", "climate-cache.json",
        )

    /** Round to two decimal places (~1.1 km grid). */
    private fun roundToCents(d: Double): Double =
        (d * 100).roundToInt() / 100.0

    /**
     * Example: 47.6062, -122.3321 gives "47.61,-122.33", so nearby points share one entry and a
     * later save replaces it.
     */
    private fun cacheKey(lat: Double, lon: Double): String =
        "${roundToCents(lat)},${roundToCents(lon)}"

    /**
     * Any read or parse failure yields an empty cache, so an unreadable file behaves as having no
     * entries until the next save rewrites it.
     */
    private fun readCacheData(): ClimateCacheData =
        runCatching {
            val cf = cacheFilePath
            if (cf.exists()) {
                readJson.decodeFromString<ClimateCacheData>(cf.readText())
            } else {
                ClimateCacheData()
            }
        }.getOrDefault(ClimateCacheData())

    /** Return the cached profile for [lat]/[lon], or null if unknown. */
    fun lookup(lat: Double, lon: Double): SiteClimateProfile? =
        readCacheData().profiles[cacheKey(lat, lon)]

    /** Persist a fetched (or override-updated) profile to disk. */
    fun save(profile: SiteClimateProfile): Result<Unit> = runBlocking {
        fileMutex.withLock {
            // Failures are returned as Result.failure rather than thrown.
            runCatching {
                // Reading inside the lock keeps two concurrent saves from dropping each other's
                // entries.
                val data = readCacheData()
                val updated = data.copy(
                    profiles = data.profiles + (cacheKey(profile.latitude, profile.longitude) to profile),
                )
                val cf = cacheFilePath
                cf.parent?.let { Files.createDirectories(it) }
                cf.writeText(writeJson.encodeToString(updated))
            }
        }
    }
}
