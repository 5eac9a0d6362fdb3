package com.taldarix.nightfront.skymap

import java.nio.file.Path

/** Where the sky map keeps its rebuildable caches. */
object CacheRootProvider {
    /** `~/.config/nightfront/cache`. */
    fun defaultRoot(): Path = Path.of(System.getProperty("user.home"), ".config", "nightfront", "cache")
}
