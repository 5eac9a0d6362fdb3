/*
 * Holds one shared RowScope content lambda that renders a plain Cancel text label for button
 * content slots.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ConfirmDialogComposables {
    /**
     * Content for the "Cancel" button.
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
