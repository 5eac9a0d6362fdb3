package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.model.ImagingOptics
import com.taldarix.nightfront.astro.CatalogEntry.Bounds.ExposureScaleFactory as EquipmentOptics
import com.taldarix.nightfront.skymap.CatalogFilter
import com.taldarix.nightfront.skymap.CatalogFitCache
import com.taldarix.nightfront.skymap.CatalogSizing
import com.taldarix.nightfront.skymap.CelestialBody
import com.taldarix.nightfront.skymap.SkyHitTester
import com.taldarix.nightfront.skymap.SkyIndex
import com.taldarix.nightfront.ui.CatalogViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for sky-map state and controls.
 */
class SkyViewModel(
    private val scope: CoroutineScope,
    private val repoFactory: () -> CatalogLoader,
) {
    /**
     * The loader is created on the first refresh or sync, not when this ViewModel is constructed.
     */
    private val repository by lazy { repoFactory() }

    /** Current sky-map filter state. */
    var state by mutableStateOf(CatalogFilter())

    /** Indicates catalog load/download is in progress. */
    var isLoading by mutableStateOf(false)

    /** Indicates on-screen refresh is in progress. */
    var isRefreshing by mutableStateOf(false)

    /** Selected view mode. */
    var viewMode by mutableStateOf(ArchiveEntry.defaultEntry())

    /** Cached sky objects for hit testing. */
    @Volatile
    private var objects: List<CelestialBody> = emptyList()

    @Volatile
    private var lastLookup: Triple<List<CatalogObject>, CatalogObject, CatalogObject>? = null

    /** Cache of fit values per object. */
    val history = CatalogFitCache()

    /** Prebuilt hit-testing index for the current catalog/selection. */
    var selection by mutableStateOf<SkyIndex?>(null)
        private set

    private var searchJob: Job? = null
    private var lastList: List<CatalogObject>? = null

    /** Replaces the sky objects used for hit testing. */
    fun updateObjects(objects: List<CelestialBody>) {
        this.objects = objects
    }

    /** Builds sizing info for the given optics when they are usable. */
    fun toSelection(optics: ImagingOptics?): CatalogSizing? {
        // Returns null when optics are null or not usable.
        return optics
            ?.takeIf { EquipmentOptics.create(it).isUsable }
            ?.let { CatalogSizing(it, state.sizeRule) }
    }

    /** Builds a hit-testing index off the thread for smoother interaction. */
    fun loadSelection(objects: List<CatalogObject>): SkyIndex? =
        selection
            ?.takeIf { it.objects === objects }
            ?: run {
                // An empty list never gets an index, and lastList and any running build are left
                // untouched.
                if (objects.isEmpty()) {
                    null
                } else {
                    // A build starts only when the list instance changes, so repeated calls with
                    // the same list while a build is running do not restart it.
                    if (lastList !== objects) {
                        lastList = objects
                        searchJob?.cancel()
                        searchJob =
                            scope.launch {
                                val index =
                                    withContext(Dispatchers.Default) {
                                        SkyIndex(objects)
                                    }
                                // If a different list was requested while this one was building,
                                // the result is dropped, so a stale index never replaces a newer
                                // one.
                                if (lastList === objects) {
                                    selection = index
                                }
                            }
                    }
                    // Callers get null until the background build publishes the index through
                    // selection.
                    null
                }
            }

    /** Resolves a rendered object back to the catalog reference for selection. */
    fun resolveObject(
        list: List<CatalogObject>,
        obj: CatalogObject?,
    ) = obj?.let { selected ->
        val cached = lastLookup
        // Both checks use reference equality, so a new list instance with equal contents still
        // forces a fresh lookup.
        if (cached != null && cached.first === list && cached.second === selected) {
            cached.third
        } else {
            (findMatchingObject(list, selected) ?: selected)
                .also { lastLookup = Triple(list, selected, it) }
        }
    }

    /** Loads cached catalog data without forcing a download. */
    fun refreshData() {
        when {
            // Skips when objects are already present or a load is underway; load failures are
            // caught and discarded.
            !CatalogViewModel.hasObjects && !CatalogViewModel.loading -> {
                scope.launch {
                    runCatching {
                        CatalogViewModel.ensureCatalogLoaded(repository)
                    }
                }
            }
        }
    }

    /** Forces a fresh catalog download. */
    fun syncCatalog() {
        when {
            // Only the loading flag is checked, so a download runs even when objects are already
            // loaded.
            !CatalogViewModel.loading -> {
                scope.launch {
                    CatalogViewModel.downloadCatalog(repository)
                }
            }
        }
    }

    /** Hit-tests a tap/click event for the nearest object. */
    fun findObjectAt(
        x: Double,
        y: Double,
    ) = SkyHitTester.findNearest(
        objects,
        x.toFloat(),
        y.toFloat(),
    )
}
