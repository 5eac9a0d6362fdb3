/*
 * Holds fixed composable text content for dialog buttons and labels; as object properties, each
 * lambda is created once and shared by every caller.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object VisitReserveDialogLambdas {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons; maxAirmassLambda and
     * twoPointZeroLambda have no receiver.
     */
    val cancelLabelLambda: @Composable RowScope.() -> Unit = @Composable { Text("Cancel") }
    val previousLambda: @Composable RowScope.() -> Unit = @Composable { Text("◀") }
    val nextLambda: @Composable RowScope.() -> Unit = @Composable { Text("▶") }
    val addExposureLambda: @Composable RowScope.() -> Unit = @Composable { Text("+ Add exposure") }
    val useRowsLambda: @Composable RowScope.() -> Unit = @Composable { Text("Use the object's rows") }
    val maxAirmassLambda: @Composable () -> Unit = @Composable { Text("Max airmass") }
    val twoPointZeroLambda: @Composable () -> Unit = @Composable { Text("2.0", style = MaterialTheme.typography.bodySmall) }
    /**
     * Takes its color from the current theme's error color.
     */
    val closeLambda: @Composable RowScope.() -> Unit = @Composable { Text(text = "✕", color = MaterialTheme.colorScheme.error) }
}
