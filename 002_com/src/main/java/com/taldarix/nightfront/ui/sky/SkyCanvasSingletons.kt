/*
 * Keeps composable lambdas for short text labels, single-character glyphs and empty placeholders
 * in one object, so each is created once and reused.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SkyCanvasSingletons {

    /**
     * These four empty lambdas render nothing; they fill row slots that need content but show
     * none.
     */
    val emptyCanvasA: @Composable RowScope.() -> Unit = { }
    val emptyCanvasB: @Composable RowScope.() -> Unit = { }

    val thumbnailContent: @Composable () -> Unit = @Composable { SkyImagesLegend() }

    val emptyCanvasC: @Composable RowScope.() -> Unit = { }
    val emptyCanvasD: @Composable RowScope.() -> Unit = { }

    /**
     * The glyph entries below are drawn as plain text characters, not icon resources.
     */
    val findText: @Composable RowScope.() -> Unit = { Text("Find…") }
    val plusIcon: @Composable RowScope.() -> Unit = { Text("+") }
    val minusIcon: @Composable RowScope.() -> Unit = { Text("−") }
    val expandIcon: @Composable RowScope.() -> Unit = { Text("⤢") }
    val closeButton: @Composable RowScope.() -> Unit = { Text("Close") }
}
