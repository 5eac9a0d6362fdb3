/*
 * Holds fixed composable lambdas that the sky catalog panels plug into content slots, so each
 * control's text is defined once. Each lambda is created once with the object and reused on every
 * call.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable content slots used by the sky catalog panels. */
object SkyCatalogPanels {
    val closeButton: @Composable RowScope.() -> Unit = { Text("Close") }
    val downloadCatalogsButton: @Composable RowScope.() -> Unit = { Text("Download catalogs") }
    val clearButton: @Composable RowScope.() -> Unit = { Text("Clear") }
    /**
     * This is the only slot without a RowScope receiver, so it can fill a plain composable slot,
     * not just row content.
     */
    val brightnessLabel: @Composable () -> Unit = { LabelText("Brightness") }
    val rankHint: @Composable RowScope.() -> Unit = { Text("Rank in Discovery…") }
    val previousButton: @Composable RowScope.() -> Unit = { Text("◀") }
    val nextButton: @Composable RowScope.() -> Unit = { Text("▶") }
    /**
     * This shows the same text as clearButton but is a separate slot.
     */
    val resetButton: @Composable RowScope.() -> Unit = { Text("Clear") }
    val frameThisButton: @Composable RowScope.() -> Unit = { Text("Frame this") }
    val astroBinButton: @Composable RowScope.() -> Unit = { Text("AstroBin") }
    val createPlannedTargetHint: @Composable RowScope.() -> Unit = { Text("Create planned target…") }
}
