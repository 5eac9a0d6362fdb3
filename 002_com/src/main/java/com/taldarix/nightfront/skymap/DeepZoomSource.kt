package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.nio.file.Path

/** Where the deep-zoom tiles of a gallery entry's original come from, and how far their build has got. */
internal interface DeepZoomSource {
    /** How far the tiles of [entryId] are built; null when nothing is known. */
    fun buildState(entryId: String): TileBuildState?

    /** Starts getting [entry]'s tiles ready. */
    fun prepare(entry: GalleryEntry)

    /** Whether [entry]'s original can be zoomed into. */
    fun canDeepZoom(entry: GalleryEntry): Boolean

    /** Whether this source holds tiles of [entry]. */
    fun covers(entry: GalleryEntry): Boolean

    /** The file of [tile] when it is built, else null. */
    fun tilePath(entry: GalleryEntry, tile: TileId): Path?

    /** Cuts [tile] from the original and hands it to [onReady] (null when it could not). */
    fun requestTile(entry: GalleryEntry, tile: TileId, onReady: (BufferedImage?) -> Unit)
}
