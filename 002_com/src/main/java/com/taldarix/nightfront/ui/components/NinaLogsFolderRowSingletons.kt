/*
 * Keeps the logs-folder row's "Rescan logs" and "Clear" button labels as RowScope composable
 * lambdas created once, so callers reuse the same instances.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NinaLogsFolderRowSingletons {
    val lambda1: @Composable RowScope.() -> Unit = {
        Text("Rescan logs")
    }

    val lambda2: @Composable RowScope.() -> Unit = {
        Text("Clear")
    }
}
