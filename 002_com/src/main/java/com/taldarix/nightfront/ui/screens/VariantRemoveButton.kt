/*
 * Emits a compact text button with no padding, showing an error-colored ✕, whose click runs a
 * RemoveEntryAction for the stored list, index and selection state.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.PlannedMosaic

internal class VariantRemoveButton(
    private val variants: SnapshotStateList<PlannedMosaic>,
    private val index: Int,
    private val selected: MutableState<Int>
) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
        // Remembered on list and index, so the handler survives recompositions; a different
        // selected state alone does not rebuild it.
        val onClick = remember(variants, index) {
            RemoveEntryAction(variants, index, selected)
        }
        TextButton(onClick = onClick, contentPadding = PaddingValues(0.dp)) {
            Text("✕", color = MaterialTheme.colorScheme.error)
        }
    }
}
