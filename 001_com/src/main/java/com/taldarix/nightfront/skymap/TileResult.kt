package com.taldarix.nightfront.skymap

/** What loading one HiPS tile or allsky image gave. */
sealed interface TileResult {
    /** The image's bytes, from the cache, a local folder or a mirror. */
    class Loaded(val bytes: ByteArray) : TileResult

    /** The survey has no such tile (a 404, recorded, or a file missing from a local folder). */
    data object Missing : TileResult

    /** No image this time; [connected] tells whether a server answered at all. */
    data class Error(val connected: Boolean) : TileResult
}
