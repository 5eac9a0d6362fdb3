package com.taldarix.nightfront.skymap

/**
 * The outcome of fetching one tile.
 */
internal sealed interface TileFetchResult {
    /** The tile was fetched: its bytes. */
    class Present(val bytes: ByteArray) : TileFetchResult

    /** The tile does not exist. */
    data object Absent : TileFetchResult

    /**
     * The tile could not be fetched; [offline] tells whether that happened while offline.
     */
    data class Unavailable(val offline: Boolean) : TileFetchResult
}
