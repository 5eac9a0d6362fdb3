/*
 * Holds fixed composable lambdas for the setup screen's text: a close glyph, button and link
 * labels, a thresholds header and two bound labels. Each is an object property, so it is built
 * once and callers get the same lambda instance on every recomposition.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object GaSetupScreenSingletons {
    /**
     * The RowScope receiver makes this lambda fit slots typed with that scope.
     */
    val closeIcon: @Composable RowScope.() -> Unit = { Text("✕", color = MaterialTheme.colorScheme.onSurface) }
    val resetDefaultsButton: @Composable RowScope.() -> Unit = { Text("Reset to Target Scheduler defaults") }
    /**
     * This header and the two bound labels below take no receiver, so they fit plain composable
     * slots; the typography is read only when the lambda runs inside composition.
     */
    val thresholdsHeader: @Composable () -> Unit = { Text("Thresholds for the weather rules", style = MaterialTheme.typography.bodyMedium) }
    val atMostLabel: @Composable () -> Unit = { Text("At most") }
    val atLeastLabel: @Composable () -> Unit = { Text("At least") }
    val addRuleButton: @Composable RowScope.() -> Unit = { Text("+ Add Rule") }
    val openOverheadsLink: @Composable RowScope.() -> Unit = { Text("Open System › Overheads ›") }
}
