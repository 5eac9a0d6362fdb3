/*
 * Renders one lazy-list row per variant: name and override summary on the left, a remove button
 * inside a tooltip on the right, and a divider below. The row whose index equals the shared
 * selection gets the primaryContainer background, and tapping a row sets the selection through
 * SelectSecondIndexAction. Display reads from variants, while removal works on variantList.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.components.HoverTip
import com.taldarix.nightfront.ui.PlannedMosaic

internal class VariantItemRow(
    private val variants: List<PlannedMosaic>,
    private val selected: MutableState<Int>,
    private val variantList: SnapshotStateList<PlannedMosaic>
) : @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        override fun invoke(item: LazyItemScope, index: Int) {
        val variant = variants[index]
        // Reading selected.value during composition makes rows recompose when the selection
        // changes, which moves the highlight.
        val isSelected = index == selected.value
        val background = if (isSelected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            androidx.compose.ui.graphics.Color.Unspecified
        }
        // Keyed on index alone, so a row whose index changes gets a new handler; the captured
        // selected state is not a key.
        val onClick = remember(index) {
            SelectSecondIndexAction(index, selected)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(background)
                .clickable(onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                Text(
                    text = variant.name.ifBlank { "(unnamed)" },
                    style = MaterialTheme.typography.bodyMedium
                )
                // A variant without items shows a placeholder; otherwise each item's
                // DescriptionFormatter text is joined with ", ", so two items read "a, b".
                Text(
                    text = if (variant.items.isEmpty()) "no overrides" else variant.items.joinToString { DescriptionFormatter(it) },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            HoverTip(text = "Remove") {
                // Constructed and invoked in place on each recomposition to emit the button.
                VariantRemoveButton(variantList, index, selected)()
            }
        }
        HorizontalDivider()
    }
}
