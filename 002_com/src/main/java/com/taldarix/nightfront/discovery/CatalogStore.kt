package com.taldarix.nightfront.discovery

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The downloaded deep-sky catalog, cached on disk as `discovery_catalog.json` in the config folder. */
object CatalogStore {
    @Serializable
    data class CachedCatalog(
        val schemaVersion: Int,
        val sourceLabels: List<String>,
        val fetchedAtEpochSec: Long,
        val objects: List<CatalogObject>,
    )

    private val json = Json { ignoreUnknownKeys = true }

    private fun cacheFile(): Path =
        Path.of(System.getProperty("user.home"), ".config", "nightfront", "discovery_catalog.json")

    /** The cached catalog when it was saved from the same [sourceLabels] in schema 2; otherwise null. */
    fun loadMatching(sourceLabels: List<String>): CachedCatalog? {
        val file = cacheFile()
        if (!Files.isRegularFile(file)) return null
        val cached = try {
            json.decodeFromString<CachedCatalog>(Files.readString(file))
        } catch (e: Exception) {
            return null
        }
        return cached.takeIf { it.schemaVersion == 2 && it.sourceLabels == sourceLabels }
    }

    /** Writes [catalog] through a temporary file; returns the error message, or null when it was saved. */
    fun saveCatalog(catalog: CachedCatalog): String? = try {
        val file = cacheFile()
        Files.createDirectories(file.parent)
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(tmp, json.encodeToString(CachedCatalog.serializer(), catalog))
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        null
    } catch (e: IOException) {
        e.message ?: e.toString()
    }
}
