/*
 * Fixed-label composables for the analysis screen, exposed by AnalysisScreenComposables as stored
 * lambdas so callers can pass the same content instances as slots. Two of them take a RowScope
 * receiver.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun clearTableButton(@Suppress("UNUSED_PARAMETER") module: RowScope) {
    Text("Clear table")
}

@Composable
private fun applyTableButton(@Suppress("UNUSED_PARAMETER") module: RowScope) {
    Text("Apply table")
}

@Composable
private fun forecastSourceHeader() {
    Text(
        "By forecast source",
        style = MaterialTheme.typography.titleSmall,
    )
}
object AnalysisScreenComposables {
    /**
     * Forwards the receiver RowScope to the private composable, which draws only the label.
     */
    val clearTableContent: @Composable (RowScope.() -> Unit) = { clearTableButton(this) }
    val applyTableContent: @Composable (RowScope.() -> Unit) = { applyTableButton(this) }
    val forecastSourceContent: @Composable (() -> Unit) = { forecastSourceHeader() }
}
