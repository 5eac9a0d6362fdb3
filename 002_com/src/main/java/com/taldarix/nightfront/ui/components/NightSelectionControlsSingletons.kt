/*
 * Supplies the fixed text labels of the night selection controls as composable lambdas, each
 * created once and reused from this object. Each lambda calls a private composable that shows a
 * single Text label.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas that show the fixed labels of the night selection controls.
 */
internal object NightSelectionControlsSingletons {
    /**
     * These vals are created once, when the object is initialized, so every use gets the same
     * lambda instance.
     */
    val pickNightsPromptLambda: @Composable RowScope.() -> Unit = { PickNightsPromptContent() }
    val analyzeLambda: @Composable RowScope.() -> Unit = { AnalyzeContent() }
    val chooseFilesLambda: @Composable RowScope.() -> Unit = { ChooseFilesContent() }
    val useTheseLambda: @Composable RowScope.() -> Unit = { UseTheseContent() }
    val cancelLambda: @Composable RowScope.() -> Unit = { CancelContent() }
    /**
     * This is the only label without a RowScope receiver, so it fits a plain composable slot
     * rather than row content.
     */
    val pickNightsLambda: @Composable () -> Unit = { PickNightsContent() }
    val selectAllLambda: @Composable RowScope.() -> Unit = { SelectAllContent() }
    val clearLambda: @Composable RowScope.() -> Unit = { ClearContent() }

    @Composable
    private fun RowScope.PickNightsPromptContent() {
        // This label ends with an ellipsis, unlike the "Pick nights" label further down.
        Text("Pick nights…")
    }

    @Composable
    private fun RowScope.AnalyzeContent() {
        Text("Analyze")
    }

    @Composable
    private fun RowScope.ChooseFilesContent() {
        Text("Choose files…")
    }

    @Composable
    private fun RowScope.UseTheseContent() {
        Text("Use these")
    }

    @Composable
    private fun RowScope.CancelContent() {
        Text("Cancel")
    }

    /**
     * It has no RowScope receiver, which matches the type of pickNightsLambda.
     */
    @Composable
    private fun PickNightsContent() {
        Text("Pick nights")
    }

    @Composable
    private fun RowScope.SelectAllContent() {
        Text("Select all")
    }

    @Composable
    private fun RowScope.ClearContent() {
        Text("Clear")
    }
}
