/*
 * Holds two fixed button-content lambdas. Each is a RowScope composable that draws one hard-coded
 * English Text label, and the object creates each lambda only once.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Compose button content lambdas used by PendingConfigsBanner.kt.
 */
object PendingConfigsBannerLambdas {
    /**
     * The RowScope receiver matches a slot typed RowScope.() -> Unit. The private helper only
     * forwards the call, so the Text stays in one place.
     */
    val tryAgainButton: @Composable RowScope.() -> Unit = { tryAgainButtonContent() }

    val forgetButton: @Composable RowScope.() -> Unit = { forgetButtonContent() }

    @Composable
    private fun RowScope.tryAgainButtonContent() {
        Text("Try again")
    }

    @Composable
    private fun RowScope.forgetButtonContent() {
        Text("Forget")
    }
}
