package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.discovery.CatalogFilter
import com.taldarix.nightfront.discovery.ObjectNameMatcher

/**
 * Compact multi-select chips for the object types ([CatalogFilter]) and the catalog prefixes.
 * With [labelsAbove] every header sits above its fully wrapped chip row; otherwise each label sits
 * to the left of its own chip row.
 */
@Composable
fun DiscoveryFilterChips(
    types: Set<CatalogFilter>,
    catalogs: Set<String>,
    onTypes: (Set<CatalogFilter>) -> Unit,
    onCatalogs: (Set<String>) -> Unit,
    labelsAbove: Boolean = false,
    /** Header over the catalog chips. */
    catalogHeader: String = "Catalog",
    /** When non-null, a header before the type group rows (only with [labelsAbove]). */
    typesHeader: String? = null
) {
    /** The catalog-prefix chips; a selected chip is the selection indicator. */
    val catalogChips: @Composable () -> Unit = {
        for ((p, label) in ObjectNameMatcher.catalogPrefixes)
            FilterChip(
                selected = p in catalogs,
                onClick = { onCatalogs(if (p in catalogs) catalogs - p else catalogs + p) },
                label = { Text(label) })
    }

    /** One type group's chips. */
    val groupChips: @Composable (CatalogFilter.FilterGroup) -> Unit = { group ->
        for (u in CatalogFilter.entries.filter { it.group == group })
            FilterChip(
                selected = u in types,
                onClick = { onTypes(if (u in types) types - u else types + u) },
                label = { Text(u.label) })
    }

    if (labelsAbove) {
        // Every label on top, its full chip row wrapped below it.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            HeaderText(catalogHeader)
            // Each click sends the whole toggled set to the callback. Deselecting the last chip
            // sends an empty set.
            WrappedChips(catalogChips)
            // typesHeader is read only in this branch. The side-label layout ignores it.
            typesHeader?.let { HeaderText(it) }
            // Groups follow enum declaration order. A group with no entries still gets its label
            // and an empty row.
            for (group in CatalogFilter.FilterGroup.entries) {
                // Group labels are styled lighter than HeaderText so they read as subheadings
                // under it.
                Text(
                    group.label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                WrappedChips { groupChips(group) }
            }
        }
    } else {
        // Labels at the left; each row is its own flow row, so every row left-aligns.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            // Here catalogHeader becomes the 64dp row label rather than a header line.
            ChipRow(catalogHeader, catalogChips)
            for (group in CatalogFilter.FilterGroup.entries) ChipRow(group.label) { groupChips(group) }
        }
    }
}

@Composable
private fun HeaderText(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.labelMedium
    )
}

/** Chips wrapped over the full available width. */
@Composable
private fun WrappedChips(chips: @Composable () -> Unit) {
    BalancedFlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalSpacing = 6.dp,
        verticalSpacing = 4.dp,
        chips
    )
}

/** A fixed-width label, chip-high and vertically centred, followed by its wrapping chips. */
@Composable
private fun ChipRow(label: String, chips: @Composable () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Fixing the label to the chip height and then applying wrapContentHeight centres the text
        // within that box, lining it up with the first chip row. Labels wider than 64dp wrap
        // instead of pushing the chips right.
        Text(
            label,
            modifier = Modifier
                .width(64.dp)
                .height(FilterChipDefaults.Height)
                .wrapContentHeight(),
            style = MaterialTheme.typography.bodySmall
        )
        // weight(1f) gives the chips whatever width is left after the 64dp label and the 6dp gap,
        // so each group wraps inside that column and never under the label.
        BalancedFlowRow(
            modifier = Modifier.weight(1f),
            horizontalSpacing = 6.dp,
            verticalSpacing = 4.dp,
            chips
        )
    }
}
