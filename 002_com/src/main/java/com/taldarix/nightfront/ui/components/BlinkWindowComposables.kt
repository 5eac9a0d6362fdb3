/*
 * Keeps reusable Compose content lambdas as single shared values: minus and plus glyph labels, a
 * commit label with a dimmed Enter hint, and a no-op slot filler.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object BlinkWindowComposables {
    val minusButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u2212") // U+2212 minus sign
    }

    val plusButtonContent: @Composable RowScope.() -> Unit = {
        Text("+")
    }

    /**
     * The hint reads LocalContentColor at 70% alpha, so it follows the enclosing component's
     * content color but appears dimmer.
     */
    val commitButtonContent: @Composable RowScope.() -> Unit = {
        Text("Commit\u2026")
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Enter",
            color = LocalContentColor.current.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    /**
     * Renders no UI.
     */
    val emptyContent: @Composable () -> Unit = {}
}
