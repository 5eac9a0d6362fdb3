/*
 * Supplies five fixed composable lambdas for labels and buttons. Each one hands off to a private
 * helper that emits a single hard-coded English Text. Because they live in an object, every caller
 * reuses the same lambda instances.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Compose label and button content lambdas used by ProcessingServerPanel.kt.
 */
object ProcessingServerPanelLambdas {
    val preSharedTokenLabel: @Composable () -> Unit = { preSharedTokenLabelContent() }

    /**
     * The button-content lambdas take RowScope so they can be passed straight to a slot typed
     * RowScope.() -> Unit. The helpers never use the receiver.
     */
    val copyButton: @Composable RowScope.() -> Unit = { copyButtonContent() }

    val newTokenButton: @Composable RowScope.() -> Unit = { newTokenButtonContent() }

    val serveAtLaunchLabel: @Composable () -> Unit = { serveAtLaunchLabelContent() }

    val cancelButton: @Composable RowScope.() -> Unit = { cancelButtonContent() }

    @Composable
    private fun preSharedTokenLabelContent() {
        Text("Pre-shared token")
    }

    @Composable
    private fun RowScope.copyButtonContent() {
        Text("Copy")
    }

    @Composable
    private fun RowScope.newTokenButtonContent() {
        Text("New token")
    }

    @Composable
    private fun serveAtLaunchLabelContent() {
        Text("Serve at launch")
    }

    @Composable
    private fun RowScope.cancelButtonContent() {
        Text("Cancel")
    }
}
