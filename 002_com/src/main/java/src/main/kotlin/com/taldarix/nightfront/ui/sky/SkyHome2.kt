/*
 * Supplies fixed composable lambdas for the sky home screen's button and hint slots. Each one
 * draws a single Text and needs a RowScope receiver.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable content slots used on the sky home screen. */
object SkyHome2 {
    val createGalleryButton: @Composable RowScope.() -> Unit = { Text("Create a gallery…") }
    val openGalleryButton: @Composable RowScope.() -> Unit = { Text("Open an existing gallery…") }
    val frameHintText: @Composable RowScope.() -> Unit = { Text("Or frame a target for one of your configs") }
    /**
     * This only renders the label; the retry action comes from whatever slot uses it.
     */
    val tryAgainButton: @Composable RowScope.() -> Unit = { Text("Try again") }
}
