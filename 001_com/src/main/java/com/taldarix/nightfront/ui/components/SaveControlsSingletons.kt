/*
 * Holds fixed Compose label content for save controls. Every property is a RowScope lambda that
 * draws one literal Text and reads no state, so one instance can be passed on each recomposition.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared, capture-free button labels used by the save controls and their dialog. */
internal object SaveControlsSingletons {
    val saveLambda: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    /**
     * Draws the same text as saveLambda but is a separate object, so the two are not equal by
     * reference.
     */
    val saveDialogLambda: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    /**
     * The label ends in a single ellipsis character, not three periods.
     */
    val saveAsLambda: @Composable RowScope.() -> Unit = {
        Text("Save As…")
    }

    val reloadLambda: @Composable RowScope.() -> Unit = {
        Text("Reload")
    }

    val overwriteLambda: @Composable RowScope.() -> Unit = {
        Text("Overwrite")
    }

    /**
     * This is a distinct property from ProcessingServerPanelSingletons.cancelLambda, even though
     * both draw the same text with the same type.
     */
    val cancelLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
