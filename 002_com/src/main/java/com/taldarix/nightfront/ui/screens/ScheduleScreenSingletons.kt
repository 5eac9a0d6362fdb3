/*
 * Keeps the schedule screen's fixed labels as composable lambdas, each built once when the object
 * initializes, so every caller shares the same instance and slot parameters compare equal across
 * recompositions. Each public lambda forwards to a private composable that draws fixed Text or
 * nothing.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas for the schedule screen's static content.
 */
internal object ScheduleScreenSingletons {
    // Empty content.
    val placeholderLambda: @Composable () -> Unit = { placeholderContent() }

    val gaButtonLambda: @Composable () -> Unit = { gaButtonContent() }

    /**
     * This lambda's receiver type means it fits only slots declaring that same receiver, like
     * select and delete below.
     */
    val exportSequenceLambda: @Composable `as`.() -> Unit = { exportSequenceContent() }

    val filtersLambda: @Composable () -> Unit = { filtersContent() }

    // Small "select" and "delete" labels; "delete" is drawn in the error color.
    val selectLambda: @Composable `as`.() -> Unit = { selectContent() }
    val deleteLambda: @Composable `as`.() -> Unit = { deleteContent() }

    /**
     * Emits nothing, so a slot that requires content can stay visually empty.
     */
    @Composable private fun placeholderContent() {}
    @Composable private fun gaButtonContent() { Text("▶ GA") }
    @Composable private fun `as`.exportSequenceContent() { Text("Export Sequence…") }
    /**
     * Typography is read from MaterialTheme at composition time, so it follows whichever theme
     * encloses the caller.
     */
    @Composable private fun filtersContent() { Text("Filters", style = MaterialTheme.typography.labelMedium) }
    @Composable private fun `as`.selectContent() { Text("select", style = MaterialTheme.typography.labelSmall) }
    @Composable private fun `as`.deleteContent() {
        Text("delete", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
    }
}
