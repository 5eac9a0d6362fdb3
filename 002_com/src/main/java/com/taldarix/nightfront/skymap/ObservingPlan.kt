/*
 * Holds a named, dated observing plan whose entries come from discovery candidates sorted by right
 * ascension, with each entry numbered and carrying the matches of its laid-out frame. Lookups go
 * by object identity: the identity map finds an entry for a catalog object, and stepping between
 * entries uses reference equality, so an equal but distinct object or entry is not found. The site
 * id is private and can only be compared through the two match methods.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.CatalogEntry.Bounds
import com.taldarix.nightfront.discovery.Candidate
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.discovery.DiscoveryCriteria
import com.taldarix.nightfront.discovery.DiscoveryRegion
import java.time.LocalDate
import java.time.Month
import java.util.IdentityHashMap

class ObservingPlan(
    val name: String,
    val description: String,
    val entries: List<PlanEntry>,
    val months: Set<Month>,
    val date: LocalDate,
    val site: DiscoveryRegion?,
    private val siteId: Int,
) {
    // Keyed by object identity; the first entry listing an object wins.
    private val entriesByObject = IdentityHashMap<CatalogObject, PlanEntry>().also { map ->
        entries.forEach { entry -> map.putIfAbsent(entry.catalogObject, entry) }
    }

    // Steps to the adjacent entry, matched by identity; with no known current
    // entry, stepping forward starts at the first one.
    fun neighbor(current: PlanEntry?, forward: Boolean): PlanEntry? {
        // A null current, or one not held in the list, gives -1; for entries [A, B, C] and current
        // B, forward steps to C and backward to A.
        val index = current?.let { entryValue -> entries.indexOfFirst { it === entryValue } } ?: -1
        // Stepping backward with no known current gives null rather than the last entry.
        if (index < 0) return if (forward) entries.firstOrNull() else null
        // Past either end getOrNull returns null, so stepping never wraps around.
        return entries.getOrNull(if (forward) index + 1 else index - 1)
    }

    /**
     * Both values must match, and a null name never matches because the plan's own name is
     * non-null.
     */
    fun matchesNameAndSiteId(name: String?, siteId: Int): Boolean =
        name == this.name && siteId == this.siteId

    fun matchesSiteId(siteId: Int): Boolean = siteId == this.siteId

    /**
     * An equal but distinct CatalogObject instance yields null here.
     */
    fun findEntry(catalogObject: CatalogObject): PlanEntry? =
        entriesByObject[catalogObject]

    companion object Factory {
        // Entries are numbered from 1 in sorted order, each carrying the
        // matches of its laid-out frame.
        fun create(
            name: String,
            description: String,
            candidates: List<Candidate>,
            criteria: DiscoveryCriteria,
            date: LocalDate,
            siteId: Int,
        ): ObservingPlan {
            val scale = Bounds.ExposureScaleFactory.create(criteria.optics)
            // The sort is stable, so candidates with equal RA keep their incoming order.
            val entries = candidates.toList().sortedBy { it.obj.raDeg }
                .mapIndexed { index, buildEntry ->
                    val pose = SkyUtil.createRecord(buildEntry)
                    // When layout gives anything other than Laid, the entry gets an empty notes
                    // list instead of failing.
                    val matches = (FrameGeometry.layout(pose, scale) as? LayoutResult.Laid)
                        ?.frame?.matches.orEmpty()
                    // Numbering is 1-based, so the first sorted candidate gets index 1.
                    PlanEntry(index = index + 1, entry = buildEntry, notes = matches)
                }
            return ObservingPlan(
                name = name,
                description = description,
                entries = entries,
                months = criteria.months,
                date = date,
                site = criteria.region,
                siteId = siteId,
            )
        }
    }
}
