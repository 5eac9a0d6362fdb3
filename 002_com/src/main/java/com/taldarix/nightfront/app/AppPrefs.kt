package com.taldarix.nightfront.app

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Persistent site library, stored as JSON in **sites.json**.
 */
object AppPrefs {
    private val jsonWriter = Json {
        prettyPrint = true
        encodeDefaults = true
    }
    private val jsonReader = Json {
        // Unknown keys are ignored so a sites.json with extra fields still loads.
        ignoreUnknownKeys = true
        isLenient = true
    }

    // Serializes every read→modify→write of sites.json so no concurrent write is lost.
    private val mutex = Mutex()

    // ── Multi-site library (sites.json) ───────────────────────────────────────

    fun getSitesPath(): Path = Path.of(System.getProperty("user.home"), ".config", "nightfront", "sites.json")

    fun loadSites(): List<SiteConfig> = runCatching {
        val path = getSitesPath()
        // Any read or decode failure yields an empty list.
        if (path.exists()) jsonReader.decodeFromString(SitesLibraryData.serializer(), path.readText()).sites
        else emptyList()
    }.getOrDefault(emptyList())

    private fun writeSites(data: SitesLibraryData) {
        val path = getSitesPath()
        path.parent?.createDirectories()
        path.writeText(jsonWriter.encodeToString(SitesLibraryData.serializer(), data))
    }

    private fun updateSites(transform: (SitesLibraryData) -> SitesLibraryData) {
        runBlocking {
            // Mutex is not reentrant, so transform must not call another AppPrefs update or
            // mergeSites, or it will wait forever.
            mutex.withLock {
                // A missing or unparsable file is treated as an empty library before transform
                // runs.
                val current = runCatching {
                    val path = getSitesPath()
                    if (path.exists()) jsonReader.decodeFromString(SitesLibraryData.serializer(), path.readText()) else null
                }.getOrNull() ?: SitesLibraryData()
                // A failed write is swallowed, so callers get no signal that the change was lost.
                runCatching { writeSites(transform(current)) }
            }
        }
    }

    /**
     * The replaced or new site goes to the end of the list, so upserting changes the order.
     */
    fun upsertSite(config: SiteConfig) = updateSites { d ->
        d.copy(sites = d.sites.filter { it.siteId != config.siteId } + config)
    }

    fun removeSite(siteId: String) = updateSites { d ->
        d.copy(sites = d.sites.filter { it.siteId != siteId })
    }

    fun renameSite(siteId: String, siteName: String) = updateSites { d ->
        d.copy(sites = d.sites.map { if (it.siteId == siteId) it.copy(siteName = siteName) else it })
    }

    // ── Site merge ───────────────────────────────────────────────────────────

    /**
     * Outcome of a [mergeSites] call.
     */
    sealed interface SiteLibrary {
        /**
         * The merge finished; counts of sites added, replaced and kept unchanged.
         */
        data class SitesApplied(val added: Int, val replaced: Int, val kept: Int) : SiteLibrary {
            override fun toString() = "Written(added=$added, replaced=$replaced, kept=$kept)"
        }

        /**
         * Nothing was merged because sites.json could not be read or written.
         */
        data class SitesRejected(val reason: String) : SiteLibrary {
            override fun toString() = "Refused(reason=$reason)"
        }
    }

    /**
     * Decodes a sites.json byte payload into its site list, or null if it did not parse. BOM-tolerant.
     */
    fun parseSites(bytes: ByteArray): List<SiteConfig>? =
        runCatching { jsonReader.decodeFromString(SitesLibraryData.serializer(), bytes.decodeToString().removePrefix("\uFEFF")).sites }.getOrNull()

    /**
     * IDs of the sites in [source] that also exist in [current] and differ from it. Unless [overwrite] is
     * set, the API key is left out of the comparison. Pure.
     */
    fun changedSiteIds(source: List<SiteConfig>, current: List<SiteConfig>, overwrite: Boolean): List<String> {
        val existingById = current.associateBy { it.siteId }
        return source.mapNotNull { incoming ->
            val existing = existingById[incoming.siteId] ?: return@mapNotNull null
            // Without overwrite, both sides are compared with apiKey set to null, so a site whose
            // only difference is its key is not reported.
            val differs = if (overwrite) existing != incoming else existing.copy(apiKey = null) != incoming.copy(apiKey = null)
            incoming.siteId.takeIf { differs }
        }
    }

    fun mergeSites(list: List<SiteConfig>, overwrite: Set<String>): SiteLibrary = runBlocking {
        mutex.withLock {
            val path = getSitesPath()
            // An unreadable file rejects the whole merge instead of starting from an empty
            // library, so its existing sites are never replaced by the incoming list alone.
            val current = if (!path.exists()) SitesLibraryData() else try {
                jsonReader.decodeFromString(SitesLibraryData.serializer(), path.readText().removePrefix("\uFEFF"))
            } catch (e: Exception) {
                return@runBlocking SiteLibrary.SitesRejected("sites.json could not be read, so the sites were not merged (${e.javaClass.simpleName})")
            }
            val existingById = current.sites.associateBy { it.siteId }
            var added = 0
            var replaced = 0
            var kept = 0
            val sites = current.sites.toMutableList()
            for (incoming in list) {
                val existing = existingById[incoming.siteId]
                when {
                    existing == null -> {
                        sites.add(incoming)
                        added++
                    }

                    // identical block: nothing to change
                    existing == incoming -> {}

                    // the incoming block has no key and differs only in the key: nothing to change
                    incoming.apiKey.isNullOrBlank() &&
                            existing.copy(apiKey = null) == incoming.copy(apiKey = null) -> {}

                    overwrite.contains(incoming.siteId) -> {
                        // An incoming block without a key keeps the key already stored for the site.
                        val idx = sites.indexOfFirst { it.siteId == incoming.siteId }
                        // A blank or null incoming key keeps the stored key. For example, an
                        // incoming key of "" with a stored key of K keeps K.
                        sites[idx] = if (incoming.apiKey.isNullOrBlank()) incoming.copy(apiKey = existing.apiKey) else incoming
                        replaced++
                    }

                    else -> kept++
                }
            }
            // When nothing was added or replaced, the file is left untouched. Kept counts only
            // sites that differ but were not named in overwrite.
            if (added == 0 && replaced == 0) return@runBlocking SiteLibrary.SitesApplied(0, 0, kept)
            try {
                writeSites(current.copy(sites = sites))
                SiteLibrary.SitesApplied(added, replaced, kept)
            } catch (e: Exception) {
                SiteLibrary.SitesRejected("sites.json could not be written (${e.message ?: e.javaClass.simpleName})")
            }
        }
    }
}

/** [AppPrefs.SiteLibrary] under the name its callers import. */
typealias SiteLibrary = AppPrefs.SiteLibrary
