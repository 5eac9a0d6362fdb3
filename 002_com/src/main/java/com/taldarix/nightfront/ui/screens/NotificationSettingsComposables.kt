/*
 * Holds fixed labels for the notification-settings controls as composable lambdas with a RowScope
 * receiver, the content shape that Material3 buttons take, so callers can pass them straight in as
 * a slot.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NotificationSettingsComposables {
    val tryAgainButton: @Composable (RowScope.() -> Unit) = {
        Text("Try again")
    }
    val cancelButton: @Composable (RowScope.() -> Unit) = {
        Text("Cancel")
    }
    val linkButton: @Composable (RowScope.() -> Unit) = {
        Text("Link")
    }
    val unlinkButton: @Composable (RowScope.() -> Unit) = {
        Text("Unlink")
    }
    /**
     * Differs from linkButton only by its trailing ellipsis character, so the two labels must not
     * be swapped or matched as if equal.
     */
    val linkPromptLabel: @Composable (RowScope.() -> Unit) = {
        Text("Link…")
    }
    val noneOption: @Composable (RowScope.() -> Unit) = {
        Text("None")
    }
    val allOption: @Composable (RowScope.() -> Unit) = {
        Text("All")
    }
    val removeWebhookButton: @Composable (RowScope.() -> Unit) = {
        Text("Remove webhook")
    }
    val sendTestButton: @Composable (RowScope.() -> Unit) = {
        Text("Send test")
    }
}
