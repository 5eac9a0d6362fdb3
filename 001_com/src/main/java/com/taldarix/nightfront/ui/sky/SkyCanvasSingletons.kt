/*
 * Holds reusable composable lambdas for the sky canvas: empty row slots, a body that renders
 * Preview, and short button labels. Each is created once at object level, so callers share one
 * instance instead of getting a new lambda each time.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by SkyCanvas.
internal object SkyCanvasSingletons {
    // Empty row content slots.
    val firstEmptyContent: @Composable RowScope.() -> Unit = {
    }

    val secondEmptyContent: @Composable RowScope.() -> Unit = {
    }

    /**
     * Calls Preview with no arguments. It has no receiver, so it fits a plain content slot rather
     * than a row-scoped one.
     */
    val skyCanvasBody: @Composable () -> Unit = {
        Preview()
    }

    val thirdEmptyContent: @Composable RowScope.() -> Unit = {
    }

    val fourthEmptyContent: @Composable RowScope.() -> Unit = {
    }

    val findButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Find…")
    }

    val plusButtonLambda: @Composable RowScope.() -> Unit = {
        Text("+")
    }

    /**
     * The label is the Unicode minus sign rather than an ASCII hyphen.
     */
    val minusButtonLambda: @Composable RowScope.() -> Unit = {
        Text("−")
    }

    val arrowButtonLambda: @Composable RowScope.() -> Unit = {
        Text("⤢")
    }

    /**
     * Like the other labels, it only renders text. Any click handling belongs to the button that
     * hosts it.
     */
    val closeButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
}
