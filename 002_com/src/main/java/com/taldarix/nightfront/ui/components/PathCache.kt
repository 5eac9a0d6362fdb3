package com.taldarix.nightfront.ui.components

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Path-keyed memoizing cache, safe to share between threads.
 */
class PathCache<K> {

    /**
     * ConcurrentHashMap rejects null values, so wrapping lets a null result of type K be cached.
     */
    private class Entry<K>(val value: K)

    private val map = ConcurrentHashMap<Path, Entry<K>>()

    /** Values in path order if every path is cached, else null. */
    fun getAllCached(paths: List<Path>): List<K>? {
        val result = ArrayList<K>(paths.size)
        for (p in paths) {
            // The first uncached path returns null, so a partial list is never returned.
            result.add((map[p] ?: return null).value)
        }
        return result
    }

    /** Returns the value for every path, loading and memoizing the missing ones. */
    fun loadAll(paths: List<Path>, load: (Path) -> K): List<K> =
        paths.map { p -> map.getOrPut(p) { Entry(load(p)) }.value }
}
