package com.taldarix.nightfront.remote

import java.nio.file.Path

/**
 * Builds an index-deduped [WireFrame] list from the paths handed to
 * [indexOf], drawing frame data from [source].
 */
internal class WireFrameBuilder(
    private val source: CacheLookup,
    private val pathName: (Path) -> String,
) {
    /**
     * Insertion order is index order: each new path gets the current size, so indices run 0, 1, 2
     * without gaps.
     */
    private val indices = LinkedHashMap<Path, Int>()

    /** The indexed paths as wire frames, in index order. */
    fun toWireFrames(): List<WireFrame> = indices.keys.map { path ->
        WireFrame(encodeFrame(source, path), pathName(path), null)
    }

    /** The dense, stable index for [path], assigned on first use. */
    fun indexOf(path: Path): Int = indices.getOrPut(path) { indices.size }
}
