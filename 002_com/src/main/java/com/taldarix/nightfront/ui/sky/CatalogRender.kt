package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.graphics.Color
import com.taldarix.nightfront.skymap.CatalogLayerFilter
import com.taldarix.nightfront.skymap.PlacedObject
import com.taldarix.nightfront.skymap.SkyIndex

/**
 * One catalog object drawn on the map: where it was placed, its stroke colour, its label, whether
 * it is highlighted, and whether it is the focused (selected) target.
 */
internal class CatalogResult(
    val body: PlacedObject,
    val color: Color,
    val label: String,
    val highlighted: Boolean,
    val focused: Boolean,
)

/** What one draw of the catalog layer placed, in draw order, and its counts. */
internal class SymlinkResolver(
    val entries: List<CatalogResult>,
    val stats: ArchiveEntry,
)

/**
 * The counts of one draw of the catalog layer: objects drawn, whether the display limit or the
 * index cut smaller objects, how many were drawn as markers, and the filter that applied.
 */
data class ArchiveEntry(
    val drawn: Int,
    val truncated: Boolean,
    val markers: Int,
    val filter: QueryFilterSummary?,
) {
    companion object factory {
        /** Nothing drawn. */
        val empty = ArchiveEntry(0, false, 0, null)

        fun defaultEntry(): ArchiveEntry = empty
    }
}

/** Which filters restricted a catalog query, and how many objects the index returned for it. */
data class QueryFilterSummary(
    val types: Int,
    val catalogs: Int,
    val returned: Int,
) {
    companion object {
        fun from(filter: CatalogLayerFilter, query: SkyIndex.SearchResult): QueryFilterSummary =
            QueryFilterSummary(filter.types.size, filter.catalogs.size, query.objects.size)
    }
}
