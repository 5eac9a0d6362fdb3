package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.discovery.CatalogObject

private fun catalogLabel(obj: CatalogObject): CharSequence = obj.displayName

@Composable
private fun headerCell(text: String) {
    Box(
        modifier = Modifier.fillMaxWidth().height(CardSpacing),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Kept to one line with an ellipsis, so long header text is cut short instead of wrapping
        // past the CardSpacing height.
        Text(
            text = text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun RowScope.sortHeaderLabel(key: SortColumn, active: SortColumn) {
    Text(
        text = if (active == key) "${key.label} ▾" else key.label,
        color = if (active == key) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun sortHeaderCell(key: SortColumn, active: SortColumn, onSort: (SortColumn) -> Unit) {
    // Sort headers center their button, while plain header cells start-align their text.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        TextButton(
            onClick = remember(onSort, key) { { onSort(key) } },
            modifier = Modifier.height(CardSpacing),
            contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
        ) {
            sortHeaderLabel(key, active)
        }
    }
}

/**
 * Uses the same height and 5.dp side padding as the other two row actions, so the three buttons
 * line up.
 */
@Composable
private fun candidateRowFirstAction(onFrame: () -> Unit) {
    TextButton(
        onClick = onFrame,
        modifier = Modifier.height(CardSpacing),
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp),
        content = DiscoveryWindowComposables.frameChipContent,
    )
}

@Composable
private fun candidateRowSecondAction(onAstroBin: () -> Unit) {
    TextButton(
        onClick = onAstroBin,
        modifier = Modifier.height(CardSpacing),
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp),
        content = DiscoveryWindowComposables.astroBinChipContent,
    )
}

@Composable
private fun candidateRowThirdAction(onPlanned: () -> Unit) {
    TextButton(
        onClick = onPlanned,
        modifier = Modifier.height(CardSpacing),
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp),
        content = DiscoveryWindowComposables.plannedChipContent,
    )
}

// Height shared by header cells and row action buttons.
private val CardSpacing = 0.dp
