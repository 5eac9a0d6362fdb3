/*
 * Owns the sky view's caches, catalogue sources and Compose state, and loads the vector sky data
 * once on a background thread. The tile cache, the image cache and the load worker all bump one
 * redraw counter when their contents change, which invalidates anything reading getRedrawCount.
 * Preferences are read into a SkySurveyCatalog at construction and again on reloadPreferences.
 * close shuts down the caches and then the worker.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.taldarix.nightfront.skymap.HipsTileLoader
import com.taldarix.nightfront.skymap.MocQueryClient
import com.taldarix.nightfront.skymap.SkyObjectLookup
import com.taldarix.nightfront.skymap.SkySurveyCatalog
import com.taldarix.nightfront.skymap.SkyHipsFetcher
import com.taldarix.nightfront.skymap.SkyMapData as SkyVectorData
import com.taldarix.nightfront.skymap.SurveyLoader
import com.taldarix.nightfront.skymap.TileCacheConfig
import com.taldarix.nightfront.store.LocalStore
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean

internal class SkyVectorLoader internal constructor(
    val config: ImageCache,
    val store: HipsTileLoader,
    val parser: SkyObjectLookup,
    val environment: SkyImageryStore,
    private val dataSupplier: () -> SkyVectorData = SkyVectorData.Companion::create,
) : AutoCloseable {
    /**
     * Compose state counter whose value means nothing beyond changing on each requestRedraw.
     */
    private val redrawCount = mutableIntStateOf(0)

    fun getRedrawCount(): Int = redrawCount.intValue

    fun requestRedraw() {
        redrawCount.intValue = redrawCount.intValue + 1
    }

    // The survey tiles: fetched through the store's disk cache, and kept when they decode into config.
    internal val vectorCache: SkyHipsFetcher =
        SkyHipsFetcher(store, { tile, bytes -> config.putHips(tile, bytes) != null }, onChanged = { requestRedraw() })
    internal val imageCache: NinaCache =
        NinaCache(config,
            environment::ninaCacheDir,
            onChanged = { requestRedraw() })
    val imagery: MocQueryClient = store.createSource()
    val settings: SurveyLoader = store.createCatalogue()

    /**
     * If reading preferences throws, the catalogue is built from null instead of failing
     * construction.
     */
    private val preferencesState =
        mutableStateOf(SkySurveyCatalog(runCatching { environment.preferences }.getOrNull()))

    fun getPreferencesState(): SkySurveyCatalog = preferencesState.value

    private fun setPreferencesState(catalog: SkySurveyCatalog) {
        preferencesState.value = catalog
    }

    fun reloadPreferences() {
        setPreferencesState(SkySurveyCatalog(runCatching { environment.preferences }.getOrNull()))
    }

    private val dataState = mutableStateOf<SkyVectorData?>(null)

    fun getDataState(): SkyVectorData? = dataState.value

    private fun setDataState(data: SkyVectorData) {
        dataState.value = data
    }

    /**
     * Set by the first startLoad and never cleared here, so later calls return at once and the
     * data loads at most once per instance.
     */
    private val busy = AtomicBoolean(false)

    // Single daemon worker thread for vector loads.
    private val executor =
        Executors.newSingleThreadExecutor(
            ThreadFactory { r ->
                Thread(r, "sky-vectors").apply { isDaemon = true }
            },
        )

    fun startLoad() {
        if (!busy.compareAndSet(false, true)) return
        executor.execute {
            // Any failure from the supplier becomes an all-null SkyVectorData, so the state is
            // always set and a redraw always follows.
            val data = runCatching { dataSupplier() }.getOrElse { SkyVectorData(null, null, null) }
            setDataState(data)
            requestRedraw()
        }
    }

    override fun close() {
        vectorCache.close()
        imageCache.close()
        // shutdownNow interrupts a load that is still running, after the caches have already been
        // closed.
        executor.shutdownNow()
    }

    companion object Factory {
        fun create(
            capacity: Long,
            loadThumbnail: (String) -> ThumbnailEntry?,
        ): SkyVectorLoader {
            val settings = runCatching { SkyImageryStore.AppSkyImageryStore.preferences }.getOrNull()
            val tileRoot = TileCacheConfig.defaultRoot()
            // Without readable preferences or a saved cap, the disk tile cache is capped at 2048 ×
            // 1024 × 1024 = 2,147,483,648 bytes.
            val diskCap = settings?.tileCacheCapBytes ?: (2048L * 1024 * 1024)
            val params =
                TileCacheConfig(
                    tileRoot,
                    diskCap,
                    dbPath = LocalStore.FACTORY.dbPath,
                )
            return SkyVectorLoader(
                config = ImageCache(capacity, loadThumbnail),
                store =
                    HipsTileLoader(
                        params = params,
                    ),
                parser = SkyObjectLookup.create(),
                environment = SkyImageryStore.AppSkyImageryStore,
            )
        }
    }
}
