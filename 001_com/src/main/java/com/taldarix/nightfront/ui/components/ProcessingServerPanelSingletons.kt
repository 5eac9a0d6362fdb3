/*
 * Supplies fixed Compose label content for a processing server panel: each property is a lambda
 * that draws one Text with a literal string and reads no state. Three lambdas take a RowScope
 * receiver and two take none, so each fits only a slot of matching type.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared, capture-free content lambdas used by the processing server panel. */
internal object ProcessingServerPanelSingletons {
    /**
     * Has no receiver, unlike copyLambda below, so it can fill a plain () -> Unit slot but not a
     * RowScope one.
     */
    val preSharedTokenLambda: @Composable () -> Unit = {
        Text("Pre-shared token")
    }

    val copyLambda: @Composable RowScope.() -> Unit = {
        Text("Copy")
    }

    val newTokenLambda: @Composable RowScope.() -> Unit = {
        Text("New token")
    }

    val serveAtLaunchLambda: @Composable () -> Unit = {
        Text("Serve at launch")
    }

    val cancelLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
