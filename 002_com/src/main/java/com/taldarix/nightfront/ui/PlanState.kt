package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.discovery.CatalogFilter
import com.taldarix.nightfront.discovery.DiscoveryRegion

/**
 * The plan's runtime state: whether one has been recorded, the target category, catalog filters, explicit names and
 * region selection, and a revision counter bumped on every recorded plan so a composition that caches plan-derived
 * values can key on it.
 */
class PlanState {
    var running by mutableStateOf(false)

    /** Which target category is selected. */
    var category by mutableStateOf(TargetCategory.Catalogs)

    /** The selected catalog filters. */
    var catalogs by mutableStateOf<Set<CatalogFilter>>(emptySet())

    /** Explicit target names. */
    var names by mutableStateOf<Set<String>>(emptySet())
    var selection by mutableStateOf<DiscoveryRegion?>(null)

    /** Plan revision: bumped on every recorded plan. */
    var revision by mutableStateOf(0)
        /**
         * Only recordPlan can change the revision, so it counts recorded plans from zero.
         */
        private set

    /** Records one plan: the catalog / name / region selection it sourced from. */
    fun recordPlan(catalogs: Set<CatalogFilter>, names: Set<String>, selection: DiscoveryRegion?) {
        // Recording always switches back to Catalogs, whatever category was selected before.
        category = TargetCategory.Catalogs
        this.catalogs = catalogs
        this.names = names
        this.selection = selection
        running = true
        // The revision is bumped last, after every other field is set, so code keyed on it sees
        // the whole plan.
        revision++
    }
}
