package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.components.HoverTip
import com.taldarix.nightfront.ui.MasterTreeBuilder
import com.taldarix.nightfront.processing.ResolvedMaster

/**
 * Cascading item tree rendered inside a dropdown's content. Folders expand
 * inline, indenting one level per depth; every leaf has a hover tip.
 *
 * [onBrowse] and [onClear] are optional items shown above the tree (null ⇒
 * absent), followed by a divider when either is present. [emptyText] is shown
 * when the model has nothing to pick.
 */
@Composable
fun ColumnScope.MasterPickerItems(
    model: MasterTreeBuilder.Model,
    emptyText: String,
    onPick: (ResolvedMaster) -> Unit,
    onBrowse: (() -> Unit)?,
    clearLabel: String,
    onClear: (() -> Unit)?,
) {
    // The model's initially open folders open by default; keyed on the model so a rebuilt tree
    // resets the expanded set.
    val openKeys = remember(model) { mutableStateMapOf<String, Boolean>().apply {
        for (key in model.initiallyOpen) put(key, true)
    } }
    // The adornments ABOVE the pick cascade.
    onBrowse?.let { DropdownMenuItem(text = MasterPickerMenuSingletons.browseFileHint, onClick = it) }
    onClear?.let { DropdownMenuItem(text = { Text(clearLabel) }, onClick = it) }
    // The divider appears only when at least one adornment is shown. With neither, the tree starts
    // at the top.
    if (onBrowse != null || onClear != null) HorizontalDivider()

    if (model.isEmpty) {
        Text(text = emptyText, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium)
    }
    // Roots start at depth 0, which sets both the base indent and the root styling.
    for (node in model.sections) PickerNode(node, 0, openKeys, onPick)
}

/** One tree node: a folder row (click toggles) or a hoverable leaf (click picks). */
@Composable
private fun PickerNode(
    node: MasterTreeBuilder.TreeNode,
    depth: Int,
    openKeys: SnapshotStateMap<String, Boolean>,
    onPick: (ResolvedMaster) -> Unit,
) {
    // Indent grows 20dp per level from a 12dp base. For example, depth 0 gives 12dp and depth 2
    // gives 52dp.
    val indent = (12 + depth * 20).dp
    when (node) {
        is MasterTreeBuilder.Branch -> {
            // A key missing from the map reads as closed, so only the seeded folders start open
            // and the others start collapsed. The one map serves every depth, so two
            // folders with the same key open and close together.
            val open = openKeys[node.key] == true
            // The click writes the negation of `open` as read in this composition. The map write
            // then recomposes the row and adds or removes its children.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable { openKeys[node.key] = !open }
                    .padding(start = indent, top = 6.dp, end = 16.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = if (open) "▾" else "▸", color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium)
                // Only root-level folders get the stronger onSurface and titleSmall style.
                Text(
                    text = node.label,
                    color = if (depth == 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.tertiary,
                    style = if (depth == 0) MaterialTheme.typography.titleSmall else MaterialTheme.typography.labelLarge,
                )
                // An empty detail is omitted; a populated one shows after the label.
                if (node.detail.isNotEmpty()) {
                    Text(text = node.detail, color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Expanded children render directly below.
            if (open) for (child in node.children) PickerNode(child, depth + 1, openKeys, onPick)
        }
        is MasterTreeBuilder.Leaf -> HoverTip(text = node.tip, modifier = Modifier.fillMaxWidth()) {
            // A leaf sits 16dp further in than a folder at its own depth. A leaf at depth 1 starts
            // at 48dp, while its depth-0 parent folder starts at 12dp.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable { onPick(node.master) }
                    .padding(start = indent + 16.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = node.text, color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
