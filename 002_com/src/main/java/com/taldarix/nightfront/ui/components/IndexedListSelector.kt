/*
 * Turns an index into the String produced for that list candidate; an invalid index throws.
 */
package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.discovery.Candidate

private class IndexedListSelector(
    private val transform: (Candidate) -> String,
    private val items: List<Candidate>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return transform(items[index])
    }
}
