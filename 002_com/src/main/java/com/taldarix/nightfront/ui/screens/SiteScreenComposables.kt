/*
 * Provides the site screen's fixed English labels as composable lambdas, each built once when the
 * object is initialized and then shared by every caller. The labels with no receiver fit plain
 * slots such as text-field labels. The labels typed `RowScope.()` match the row-scoped content
 * slot of Material3 buttons. No lambda takes parameters or reads state, so each always emits the
 * same single `Text`.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas holding the static text labels of the site screen.
 */
object SiteScreenComposables {
    val siteNameFieldLambda: @Composable () -> Unit = {
        androidx.compose.material3.Text("Site Name (optional)")
    }
    val apiKeyFieldLambda: @Composable () -> Unit = {
        androidx.compose.material3.Text("API Key (optional)")
    }
    /**
     * Renders the same text as `makeHomeSecondButtonLambda`, but the two are distinct lambda
     * instances.
     */
    val makeHomeButtonLambda: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Make home")
    }
    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Cancel")
    }
    val makeHomeSecondButtonLambda: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Make home")
    }
    /**
     * With `softWrap = false` and `maxLines = 1`, "Remove" stays on one line in a narrow row and
     * is cut off rather than wrapped.
     */
    val removeButtonLambda: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Remove", softWrap = false, maxLines = 1)
    }
    val fromSitesLibraryLambda: @Composable () -> Unit = {
        androidx.compose.material3.Text("From the Sites Library…")
    }
    val newSiteButtonLambda: @Composable () -> Unit = {
        androidx.compose.material3.Text("New site")
    }
    val backButtonLambda: @Composable () -> Unit = {
        androidx.compose.material3.Text("‹ Back")
    }
    val noSavedSitesLambda: @Composable () -> Unit = {
        androidx.compose.material3.Text("No saved sites yet")
    }
    /**
     * Only the label names an IANA zone ID; nothing here validates the entry.
     */
    val timezoneFieldLambda: @Composable () -> Unit = {
        androidx.compose.material3.Text("Timezone (IANA, optional)")
    }
}
