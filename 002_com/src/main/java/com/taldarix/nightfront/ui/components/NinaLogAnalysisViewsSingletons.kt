/*
 * Keeps the log-analysis screen's fixed button labels as composable lambdas built once in a
 * singleton, so every caller reuses the same instance. Each emits a single Text, and most take a
 * RowScope receiver so they can be passed to a content slot that lays its children out in a row.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NinaLogAnalysisViewsSingletons {
    val lambda1: @Composable RowScope.() -> Unit = {
        Text("Analyze these files")
    }

    val lambda2: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val lambda3: @Composable RowScope.() -> Unit = {
        Text("Choose files…")
    }

    val lambda4: @Composable RowScope.() -> Unit = {
        Text("Choose folder…")
    }

    val lambda5: @Composable RowScope.() -> Unit = {
        Text("Clear")
    }

    val lambda6: @Composable () -> Unit = {
        Text("Last night")
    }

    val lambda7: @Composable () -> Unit = {
        Text("All nights")
    }

    val lambda8: @Composable RowScope.() -> Unit = {
        Text("See Report ›")
    }

    val lambda9: @Composable RowScope.() -> Unit = {
        Text("Save report for NightFront support…")
    }

    val lambda10: @Composable RowScope.() -> Unit = {
        Text("Copy")
    }
}
