package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.CatalogFilter
import com.taldarix.nightfront.skymap.SkyIndex

/**
 * Whether to show the Catalogs popup, the Types popup, or both.
 */
enum class CatalogMode {
    CATALOGS, TYPES, CATALOGS_AND_TYPES;

    companion object {
        /**
         * The mode implied by what [filter] selects, or null when [result] already has objects or was truncated,
         * or when nothing is selected.
         */
        fun resolve(filter: CatalogFilter, result: SkyIndex.SearchResult): CatalogMode? {
            // A result that is non-empty or truncated needs no popup, so it is null whatever the
            // filter holds.
            if (result.objects.isNotEmpty() || result.truncated) return null
            // When both are selected, both popups win over either one alone.
            return when {
                filter.catalogs.isNotEmpty() && filter.types.isNotEmpty() -> CATALOGS_AND_TYPES
                filter.catalogs.isNotEmpty() -> CATALOGS
                filter.types.isNotEmpty() -> TYPES
                else -> null
            }
        }
    }
}
