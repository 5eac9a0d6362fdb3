/*
 * Groups frame headers by a pair of the run label and the filter of the first block holding a
 * frame with the same path.
 */
package com.taldarix.nightfront.processing

import kotlin.collections.Grouping

class progressSink(
        private val frames: Iterable<FrameHeader>,
        private val label: String,
        private val blocks: List<FilterBlock>,
    ) : Grouping<FrameHeader, Pair<String, String?>> {
    override fun sourceIterator(): Iterator<FrameHeader> = frames.iterator()
    override fun keyOf(element: FrameHeader): Pair<String, String?> {
    // A frame found in no block gets a null filter, and each lookup scans every block's frames.
    val filter = blocks.firstOrNull { block ->
    block.frames.any { it.path == element.path }
    }?.filter
    return label to filter
    }
}
