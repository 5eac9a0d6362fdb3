/*
 * Keeps the transits pane's button labels as RowScope composable lambdas, each built once in this
 * object so every use passes the same instance. All four draw a single Text with default styling.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Pre-built slot lambdas for the transits pane.
 */
internal object TransitsPaneSingletons {


    internal val resetPredictedButton: @Composable RowScope.() -> Unit = { Text("Reset to predicted") }

    internal val writeReportsButton: @Composable RowScope.() -> Unit = { Text("Write reports") }

    internal val makeFitsButton: @Composable RowScope.() -> Unit = { Text("Make FITS set") }

    internal val cancelButton: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
