package com.taldarix.nightfront.skymap

import java.nio.file.Path

/** Where the downloaded survey tiles are kept, the most disk they may use, and the local store beside them. */
class TileCacheConfig(val root: Path, val capBytes: Long, val dbPath: Path? = null) {
    companion object {
        /** The survey tiles' folder: `hips` under the sky map's cache root. */
        fun defaultRoot(): Path = CacheRootProvider.defaultRoot().resolve("hips")
    }
}
