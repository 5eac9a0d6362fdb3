package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.CatalogEntry.Bounds
import com.taldarix.nightfront.discovery.Candidate
import com.taldarix.nightfront.discovery.CatalogObject

// One numbered candidate of a plan, with the catalog matches found for its frame.
class PlanEntry(
    val index: Int,
    val entry: Candidate,
    val notes: List<Bounds.Match>,
) {
    /**
     * Read from entry.obj on every access, so it is the same object the identity-keyed lookup
     * uses.
     */
    val catalogObject: CatalogObject
        get() = entry.obj
}
