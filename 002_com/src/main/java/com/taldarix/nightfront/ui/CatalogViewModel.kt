/*
 * Holds catalog and search state in one process-wide object as Compose snapshot state, so readers
 * recompose when a field changes. Objects come from the loader's cache through ensureCatalogLoaded
 * or from a fresh fetch through downloadCatalog, and both do loader work on the default dispatcher
 * under one shared mutex. runSearch ranks the loaded objects and stores the query, text and page
 * next to the results, which matchesResult and isLocationChanged compare against. A search does
 * nothing until objects exist, so a catalog load has to come first.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.discovery.Candidate
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.discovery.CatalogMerger
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.discovery.DiscoveryCriteria
import com.taldarix.nightfront.discovery.DiscoveryReport
import com.taldarix.nightfront.discovery.TargetRanker
import com.taldarix.nightfront.model.Location
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object CatalogViewModel {
    var objects by mutableStateOf(emptyList<CatalogObject>())
        private set
    var cachedAt by mutableStateOf<Long?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var progress by mutableStateOf<String?>(null)
        private set
    private var sessionHandle by mutableStateOf<CatalogMerger.MergeReport?>(null)

    val hasObjects: Boolean get() = objects.isNotEmpty()

    private val mutex = Mutex()

    var results by mutableStateOf(emptyList<Candidate>())
        private set
    var selectedItem by mutableStateOf<DiscoveryReport?>(null)
        private set
    var searching by mutableStateOf(false)
        private set
    var activeQuery by mutableStateOf<DiscoveryCriteria?>(null)
        private set
    var queryText by mutableStateOf<String?>(null)
        private set
    var pageIndex by mutableStateOf(0)
        private set

    /**
     * A null location skips the location check: results for "m31" page 0 at location A match
     * ("m31", 0, null) and ("m31", 0, A) but not ("m31", 0, B) or ("m31", 1, null).
     */
    fun matchesResult(query: String, page: Int, location: Location? = null): Boolean =
        results.isNotEmpty() && activeQuery != null && queryText == query && pageIndex == page &&
            (location == null || activeQuery?.location == location)

    // True when the current results belong to this query and page but were computed for another location.
    fun isLocationChanged(query: String, page: Int, location: Location): Boolean =
        matchesResult(query, page) && activeQuery?.location != location

    /**
     * The unlocked check returns early while a download runs, and the check repeated inside the
     * lock covers a load finished by another caller while this one waited. A null cache leaves
     * objects empty.
     */
    suspend fun ensureCatalogLoaded(loader: CatalogLoader) {
        if (hasObjects || loading) return
        mutex.withLock {
            if (hasObjects) return
            val cached = withContext(Dispatchers.Default) { loader.loadCachedCatalog() }
            if (cached != null) {
                objects = cached.objects
                cachedAt = cached.fetchedAtEpochSec
            }
        }
    }

    /**
     * loading is set before taking the lock, so a second call returns at once instead of waiting
     * for the first to finish.
     */
    suspend fun downloadCatalog(loader: CatalogLoader) {
        if (loading) return
        loading = true
        errorMessage = null
        progress = null
        mutex.withLock {
            try {
                val loaded = withContext(Dispatchers.Default) {
                    loader.refreshCatalog { done, total, message ->
                        progress = "$message ($done/$total)"
                    }
                }
                objects = loaded.objects
                sessionHandle = loaded.report
                cachedAt = loaded.fetchedAtEpochSec
                // A store error still keeps the fetched objects in memory and only adds a message.
                loaded.storeError?.let {
                    errorMessage = "Catalog downloaded but could not be saved: $it — it will be refetched next time."
                }
            } catch (e: Exception) {
                // On failure the previous objects and cachedAt stay, since they are assigned only
                // after a successful refresh.
                errorMessage = e.message ?: "Catalog fetch failed"
            } finally {
                progress = null
                loading = false
            }
        }
    }

    /**
     * On failure the previous results and query fields stay unchanged, so matchesResult keeps
     * describing the last successful search.
     */
    suspend fun runSearch(query: DiscoveryCriteria, text: String, page: Int) {
        if (searching || !hasObjects) return
        searching = true
        errorMessage = null
        try {
            val candidates = withContext(Dispatchers.Default) {
                TargetRanker.rank(objects, query)
            }
            results = candidates.candidates
            selectedItem = candidates.report
            activeQuery = query
            queryText = text
            pageIndex = page
        } catch (e: Exception) {
            errorMessage = e.message ?: "Search failed"
        } finally {
            searching = false
        }
    }
}
