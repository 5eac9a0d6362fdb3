package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.GalleryStore
import com.taldarix.nightfront.skymap.OriginalArchiver
import java.util.concurrent.Executors

/**
 * How [BandSwitchState.openGallery] takes a folder: a new gallery made there, or the one it holds;
 * [EITHER] (a folder chosen in the settings) takes the one it holds, or starts one there when it holds none.
 */
enum class OpenMode { CREATE, OPEN, EITHER }

/** The open gallery: its index as the map reads it, the entry selected on the map, and the entries it marks. */
class GallerySession internal constructor(store: GalleryStore, map: FramingState = FramingState()) {
    val index = GalleryIndexState(store)
    val selection = GallerySelection(map)

    /** Copies the entries' originals into the gallery folder, one at a time on its own worker. */
    val originals = OriginalArchiver(store, Executors.newSingleThreadExecutor { Thread(it, "gallery-originals").apply { isDaemon = true } })

    /** The entries placed on the sky, which the map marks. */
    val markers: List<GalleryEntry> get() = index.entries.filter { it.placement != null }
}

/** The gallery's index as Compose state: its entries, and why it could not be read (nothing is written then). */
class GalleryIndexState(internal val store: GalleryStore) {
    var entries: List<GalleryEntry> by mutableStateOf(store.entries())
        private set
    var error: String? by mutableStateOf(store.loadError())
        private set

    /** Reads the index from its file again. */
    fun reload() {
        store.load()
        refresh()
    }

    /** Takes up what the store now holds. */
    internal fun refresh() {
        entries = store.entries()
        error = store.loadError()
    }

    fun entry(id: String): GalleryEntry? = store.entry(id)
}

/** The id of the gallery entry selected on the map, held as [map]'s selected name; null when none is. */
class GallerySelection internal constructor(private val map: FramingState) {
    var current: String?
        get() = map.selectedName
        set(value) { map.selectedName = value }
}
