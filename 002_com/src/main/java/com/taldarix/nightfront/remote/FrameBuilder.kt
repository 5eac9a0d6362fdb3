/*
 * Gives each distinct path a dense index in order of first sight, then emits one frame per path in
 * that same order.
 */
package com.taldarix.nightfront.remote

import java.nio.file.Path

/**
 * Builds the distinct-frame table with index order = first appearance.
 */
internal class FrameBuilder(
    private val source: ProjectRoot,
    private val nameOf: (Path) -> String?,
) {
    private val indexes = LinkedHashMap<Path, Int>()

    /**
     * A repeated path keeps its first index: a, b, a yields 0, 1, 0.
     */
    fun indexOf(path: Path): Int = indexes.getOrPut(path) { indexes.size }

    fun toFrames(): List<WireFrame> = indexes.keys.map { path ->
        WireFrame(
            source.requireValueAt(path),
            nameOf(path),
        )
    }
}
