package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.discovery.Candidate
import com.taldarix.nightfront.discovery.CatalogAction
import com.taldarix.nightfront.discovery.CatalogItem
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.discovery.CatalogRefresher
import com.taldarix.nightfront.discovery.CatalogRepository
import com.taldarix.nightfront.discovery.DiscoveryCriteria
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Process-wide in-memory holder for catalog discovery and search state. Once the
 * catalogs are downloaded (or restored from cache), they live here for the lifetime
 * of the process.
 *
 * State is Compose-observable so the UI updates as downloads land.
 */
object CatalogState {

    /** Every catalog's objects; empty = not yet downloaded / restored. */
    var catalogs by mutableStateOf<List<CatalogObject>>(emptyList())
        private set
    /** When the catalogs were fetched; null = none. */
    var cacheTimestamp by mutableStateOf<Long?>(null)
        private set

    /** True while a fetch is in flight. */
    var isFetching by mutableStateOf(false)
        private set
    /** Human-readable status from the last fetch or search; null when idle/clean. */
    var statusMessage by mutableStateOf<String?>(null)
        private set
    /** Progress text while a fetch is running, e.g. "status (3/5)"; null otherwise. */
    var fetchError by mutableStateOf<String?>(null)
        private set

    /** Result of the last catalog action; null when none. */
    var lastAction by mutableStateOf<CatalogAction?>(null)
        private set

    val hasCatalogs: Boolean get() = catalogs.isNotEmpty()

    private val mutex = Mutex()

    /**
     * Ensures catalogs are loaded into memory by restoring them from the cache
     * when none are in memory and no fetch is running.
     *
     * A [Mutex] ensures parallel callers serialize: the second call blocks until
     * the first finishes the cache restore, then finds [hasCatalogs] set and
     * returns. The same lock is held by [downloadCatalog] while it fetches.
     */
    suspend fun ensureCatalogLoaded(refresher: CatalogRefresher) {
        // Fast path without the lock. While a download runs it will fill the catalogs, so a cache
        // restore is skipped.
        if (hasCatalogs || isFetching) return
        mutex.withLock {
            // Checked again under the lock: a caller that waited may find catalogs already
            // restored by an earlier caller or by a finished download.
            if (!hasCatalogs) {
                val cached = withContext(Dispatchers.IO) {
                    refresher.getCachedCatalog()
                }
                // With no cache, the catalogs stay empty, so the next call tries the restore
                // again.
                if (cached != null) {
                    catalogs = cached.objects
                    cacheTimestamp = cached.fetchedAtEpochSec
                }
            }
        }
    }

    /** Download the catalogs now, replacing the in-memory set. */
    suspend fun downloadCatalog(refresher: CatalogRefresher) {
        if (isFetching) return
        // Set before waiting on the lock so that a second download and any ensureCatalogLoaded
        // call return at once rather than queueing behind this fetch.
        isFetching = true
        statusMessage = null
        fetchError = null
        mutex.withLock {
            try {
                val result = withContext(Dispatchers.IO) {
                    // Each progress report replaces the text, e.g. completed 3 of total 5 with
                    // status "parsing" gives "parsing (3/5)".
                    refresher.refreshCatalog { completed, total, status ->
                        fetchError = "$status ($completed/$total)"
                    }
                }
                catalogs = result.catalogs
                cacheTimestamp = result.cacheTimestamp
                statusMessage = result.status
                // If the cache write failed, replace the status with a warning.
                result.saveError?.let { reason ->
                    statusMessage = "Catalog downloaded but could not be saved: $reason " +
                            "— it will be refetched next time."
                }
            } catch (e: Exception) {
                // On failure, catalogs and cacheTimestamp keep their previous values.
                statusMessage = e.message ?: "Catalog fetch failed"
            } finally {
                // Runs on success, failure and cancellation alike. If isFetching stayed true,
                // every later download and restore would return early.
                fetchError = null
                isFetching = false
            }
        }
    }

    // ── Search state ─────────────────────────────────────────────────────────

    /** Search hits; empty when there is no current search. */
    var searchResults by mutableStateOf<List<Candidate>>(emptyList())
        private set
    /** The selected catalog item; null when none. */
    var selectedItem by mutableStateOf<CatalogItem?>(null)
        private set
    /** True while a search is running. */
    var isSearching by mutableStateOf(false)
        private set

    /** The criteria that produced [searchResults]; null ⇒ no current search. */
    var activeFilter by mutableStateOf<DiscoveryCriteria?>(null)
        private set
    /** The exact query string that produced [searchResults]; null ⇒ no search. */
    var searchQuery by mutableStateOf<String?>(null)
        private set
    /** The page that produced [searchResults]; only meaningful during a search. */
    var page by mutableStateOf(0)
        private set

    /** Whether the given (query, page) pair matches the current search. */
    fun isCurrentSearch(query: String, pageIndex: Int): Boolean =
        searchResults.isNotEmpty() && activeFilter != null && searchQuery == query && page == pageIndex

    /**
     * Run catalog search with [criteria] on the stored catalogs.
     *
     * Populates [searchResults], updates [statusMessage] with the search report,
     * and stores the [query]/[pageIndex]/[criteria] triple as the current search.
     * No-ops entirely when already [isSearching] or when no catalogs are loaded.
     */
    suspend fun runSearch(criteria: DiscoveryCriteria, query: String, pageIndex: Int) {
        if (isSearching || !hasCatalogs) return
        isSearching = true
        statusMessage = null
        try {
            val result = withContext(Dispatchers.IO) {
                // Searches the catalogs list as read at call time; a download landing meanwhile is
                // not reflected in these results.
                CatalogRepository.search(catalogs, criteria)
            }
            searchResults = result.candidates
            statusMessage = result.report
            // The criteria, query and page are replaced only on success. After a failure, the
            // previous search stays current.
            activeFilter = criteria
            searchQuery = query
            page = pageIndex
        } catch (e: Exception) {
            statusMessage = e.message ?: "Search failed"
        } finally {
            isSearching = false
        }
    }
}
