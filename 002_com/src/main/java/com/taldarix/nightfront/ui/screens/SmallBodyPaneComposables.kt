/*
 * Provides the small body pane's button labels as `RowScope` lambdas for Material3 button content
 * slots, each created once and reused by every caller.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas holding the static button labels of the small body pane.
 */
object SmallBodyPaneComposables {
    val downloadListLambda: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Download list")
    }
    /**
     * Only "Add" sets `labelMedium`; the other labels take the style of the surrounding button
     * content.
     */
    val addButtonLambda: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            "Add",
            style = androidx.compose.material3.MaterialTheme.typography.labelMedium
        )
    }
    val findByNameLambda: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Find by name…")
    }
    val refreshListLambda: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Refresh list")
    }
}
