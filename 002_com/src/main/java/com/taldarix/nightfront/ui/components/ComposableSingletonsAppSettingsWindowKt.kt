/*
 * Keeps the settings window's fixed labels as composable lambdas in one object, so each is created
 * once and reused.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Fixed text content used by the app settings window. */
object AppSettingsWindowLabels {
    val bullet: @Composable () -> Unit = { Text("  \u25cf") }

    /**
     * The RowScope receiver lets these labels go only where a RowScope content lambda is expected,
     * such as button content.
     */
    val licensesButton: @Composable RowScope.() -> Unit = { Text("Licenses") }

    val okButton: @Composable RowScope.() -> Unit = { Text("OK") }

    val licensesTitle: @Composable () -> Unit = { Text("Third-party licenses") }

    val adoptButton: @Composable RowScope.() -> Unit = { Text("Adopt") }
}
