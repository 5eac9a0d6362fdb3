/*
 * Holds the move dialog's fixed labels as composable lambdas, each built once when the object
 * initializes, so callers pass the same lambda object on every recomposition.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas holding the fixed text labels used by the move dialog,
 * kept as single shared instances.
 */
internal object MoveDialogSingletons {
    /**
     * All labels but saveAsText take a RowScope receiver, fitting row-based content slots such as
     * a Button's; each body only draws Text and uses nothing from the scope.
     */
    val moveToComputerText: @Composable RowScope.() -> Unit = { Text("Move to another computer…") }
    val importBundleText: @Composable RowScope.() -> Unit = { Text("Import a bundle…") }
    val closeIconText: @Composable RowScope.() -> Unit = { Text("✕") }
    val exportEllipsisText: @Composable RowScope.() -> Unit = { Text("Export…") }
    val importEllipsisText: @Composable RowScope.() -> Unit = { Text("Import…") }
    val closeButtonText: @Composable RowScope.() -> Unit = { Text("Close") }
    val leaveGalleryOutText: @Composable RowScope.() -> Unit =
        { Text("Leave the gallery out; I will copy its folder myself") }
    /**
     * With no receiver, this label fits composable slots that supply no scope.
     */
    val saveAsText: @Composable () -> Unit = { Text("Save as") }
    val chooseSaveLocationText: @Composable RowScope.() -> Unit = { Text("Choose where to save…") }
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /**
     * The Close labels share identical text but are separate lambda objects, one field per dialog.
     */
    val closeButtonForImport: @Composable RowScope.() -> Unit = { Text("Close") }
    val closeButtonForExport: @Composable RowScope.() -> Unit = { Text("Close") }
    val exportButtonText: @Composable RowScope.() -> Unit = { Text("Export") }
    val closeButtonForQuit: @Composable RowScope.() -> Unit = { Text("Close") }
    val quitButtonText: @Composable RowScope.() -> Unit = { Text("Quit NightFront") }
    val cancelButtonForQuit: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val backButtonText: @Composable RowScope.() -> Unit = { Text("Back") }
}
