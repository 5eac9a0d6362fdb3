/*
 * Holds fixed row-content lambdas for button labels, each created once with the object and then
 * reused rather than rebuilt.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UpdateBannerSingletons {
    val releaseNotesLambda: @Composable RowScope.() -> Unit = {
        Text("Release notes")
    }

    val skipVersionLambda: @Composable RowScope.() -> Unit = {
        Text("Skip this version")
    }

    /**
     * The close label is a single cross glyph with no words.
     */
    val closeLambda: @Composable RowScope.() -> Unit = {
        Text("\u2715")
    }
}
