/*
 * Adapts a per-candidate function into an index-based lookup over a fixed list; an out-of-range
 * index throws.
 */
package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.discovery.Candidate

private class IndexedListMapper(
    private val transform: (Candidate) -> Any?,
    private val items: List<Candidate>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return transform(items[index])
    }
}
