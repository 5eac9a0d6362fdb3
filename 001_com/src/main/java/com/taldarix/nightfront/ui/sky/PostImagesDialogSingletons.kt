/*
 * Holds the fixed text labels for the image-posting dialog. Each one is a single object-level
 * lambda, so every caller reuses the same instance.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by PostImagesDialog.
internal object PostImagesDialogSingletons {
    /**
     * The RowScope receiver lets these labels fill row-scoped content slots, such as a Material3
     * button's content.
     */
    val chooseFilesLambda: @Composable RowScope.() -> Unit = {
        Text("Choose files…")
    }

    val cancelLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Set at 12 sp so it renders smaller than the other dialog labels.
     */
    val removeLambda: @Composable RowScope.() -> Unit = {
        Text("Remove", fontSize = 12.sp)
    }

    /**
     * It has no RowScope receiver, so unlike the others it fits a plain content slot.
     */
    val noneLambda: @Composable () -> Unit = {
        Text("None")
    }
}
