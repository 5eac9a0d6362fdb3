package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.discovery.CatalogFilter
import com.taldarix.nightfront.discovery.ObjectNameMatcher

// Filter summary row: a toggle that expands the filter section, a one-line summary
// of the active filters, and a clear button shown while any filter is set.
@Composable
private fun FiltersRow(
    types: Set<CatalogFilter>,
    catalogs: Set<String>,
    onTypes: (Set<CatalogFilter>) -> Unit,
    onCatalogs: (Set<String>) -> Unit,
) {
    // Starts collapsed. remember keeps the flag across recompositions but resets it when this row
    // leaves composition.
    val expanded = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = { toggleExpanded(expanded) },
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
            ) {
                Text("Filters")
                Spacer(Modifier.width(6.dp))
                Text(if (isExpanded(expanded)) "▲" else "▼")
            }
            // Catalog names follow the order of catalogPrefixes, not of the set, and a selected
            // key with no matching prefix is left out of the text. Type names follow CatalogFilter
            // declaration order.
            val parts = buildList {
                if (catalogs.isNotEmpty()) {
                    add(
                        ObjectNameMatcher.catalogPrefixes
                            .filter { catalogs.contains(it.first) }
                            .joinToString(", ") { pairSecondLabel(it) },
                    )
                }
                if (types.isNotEmpty()) {
                    add(
                        CatalogFilter.entries
                            .filter { types.contains(it) }
                            .joinToString(", ") { labelOf(it) },
                    )
                }
            }
            // Each non-empty group becomes one part. For example, two catalogs and one type give
            // "A, B  ·  T", and with no filters the fallback text is shown.
            val label = if (parts.isEmpty()) "all types, all catalogs" else parts.joinToString("  ·  ")
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
            // Clear appears only while at least one set is non-empty, which is the same condition
            // that adds a part to the summary.
            if (types.isNotEmpty() || catalogs.isNotEmpty()) {
                TextButton(
                    onClick = { clearAll(onTypes, onCatalogs) },
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text("Clear")
                }
            }
        }
        // The filter section is only composed while expanded.
        if (isExpanded(expanded)) {
            CatalogFilterSection(types, catalogs, onTypes, onCatalogs)
            // Names what the catalogs don't cover, so an empty result is expected.
            Text(
                "Not in the catalogs: flocculent / grand design, rings, polar rings, shells, " +
                    "tidal streams, chains, Wolf-Rayet, YSO, planetary-nebula morphology.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
