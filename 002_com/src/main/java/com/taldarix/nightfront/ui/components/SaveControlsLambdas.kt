/*
 * Bundles six save-related button bodies as RowScope composable lambdas. Each forwards to a
 * private helper that draws one hard-coded English Text. The object is internal, so only code in
 * this module can reach them.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Compose button content lambdas used by SaveControls.kt.
 */
internal object SaveControlsLambdas {
    val saveButton: @Composable RowScope.() -> Unit = { saveButtonContent() }

    /**
     * Shows the same "Save" text as saveButton but is a separate lambda, so changing one label
     * leaves the other untouched.
     */
    val saveConfirmButton: @Composable RowScope.() -> Unit = { saveConfirmButtonContent() }

    val saveAsButton: @Composable RowScope.() -> Unit = { saveAsButtonContent() }

    val reloadButton: @Composable RowScope.() -> Unit = { reloadButtonContent() }

    val overwriteButton: @Composable RowScope.() -> Unit = { overwriteButtonContent() }

    val cancelButton: @Composable RowScope.() -> Unit = { cancelButtonContent() }

    @Composable private fun RowScope.saveButtonContent() { Text("Save") }

    @Composable private fun RowScope.saveConfirmButtonContent() { Text("Save") }

    /**
     * The label ends with a single ellipsis character, not three dots.
     */
    @Composable private fun RowScope.saveAsButtonContent() { Text("Save As…") }

    @Composable private fun RowScope.reloadButtonContent() { Text("Reload") }

    @Composable private fun RowScope.overwriteButtonContent() { Text("Overwrite") }

    @Composable private fun RowScope.cancelButtonContent() { Text("Cancel") }
}
