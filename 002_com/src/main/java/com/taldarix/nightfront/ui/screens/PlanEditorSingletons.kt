/*
 * Builds each piece of the plan editor's fixed content, mostly plain text labels, only once, so
 * every use gets the same lambda instance. Two entries wrap a label in HoverTip and pass in
 * another lambda from this object as its content.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable content lambdas used by the plan editor screen, held as singletons.
internal object PlanEditorSingletons {
    val EmptyContent: @Composable () -> Unit = {}
    val NewBlankButton: @Composable () -> Unit = { Text("New blank") }
    /**
     * The RowScope receiver lets this fill a Row-scoped slot, while the inner "New blank" label it
     * passes to HoverTip takes no receiver.
     */
    val EmptyPlanMessage: @Composable RowScope.() -> Unit = {
        com.taldarix.nightfront.ui.components.HoverTip(
            text = "An empty plan",
            content = NewBlankButton,
        )
    }
    val DuplicateButton: @Composable () -> Unit = { Text("Duplicate") }
    /**
     * Uses the same pattern as EmptyPlanMessage, putting the "Duplicate" label under its hover
     * text.
     */
    val CopyHintText: @Composable RowScope.() -> Unit = {
        com.taldarix.nightfront.ui.components.HoverTip(
            text = "A copy of this plan to edit",
            content = DuplicateButton,
        )
    }

    /**
     * Entries with the same text, such as the two "Rename" and two "Cancel" labels, are still
     * separate instances.
     */
    val RenameButton: @Composable RowScope.() -> Unit = { Text("Rename") }
    val DeleteButton: @Composable RowScope.() -> Unit = { Text("Delete") }
    val UndoButton: @Composable RowScope.() -> Unit = { Text("Undo") }
    val RedoButton: @Composable RowScope.() -> Unit = { Text("Redo") }
    val RenameMenuItem: @Composable RowScope.() -> Unit = { Text("Rename") }
    val CancelButton: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val RenamePlanTitle: @Composable () -> Unit = { Text("Rename plan") }
    val CopyButton: @Composable RowScope.() -> Unit = { Text("Copy") }
    val DuplicateMenuItem: @Composable RowScope.() -> Unit = { Text("Duplicate") }
    val PasteAfterMenuItem: @Composable RowScope.() -> Unit = { Text("Paste after") }
    val DeleteBlockMenuItem: @Composable RowScope.() -> Unit = { Text("Delete block") }
    /**
     * Reads the typography and colors of the MaterialTheme in effect where it is composed.
     */
    val HelpText: @Composable () -> Unit = {
        Text(
            text = "Right-click to add a block or pick its filters; drag to move it, " +
                "drag an end to resize.",
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    val ApplyButton: @Composable RowScope.() -> Unit = { Text("Apply") }
    val CancelDialogButton: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
