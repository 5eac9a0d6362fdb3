/*
 * Holds ready-made composable lambdas for button labels, chip labels, arrow icons and short texts,
 * each built once as a property of this object, so every caller passes the same instance into a
 * slot. Lambdas typed with RowScope fit slots laid out as a row, such as button content. The plain
 * ones fit label and text slots. The frame chip builds on this set by taking frameTextLambda as
 * its own label.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.ui.components.HintText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the frame action pane and its dialogs:
 * button labels, chip labels and short texts.
 */
internal object FramePaneComposables {

    val discardButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Discard")
    }

    val keepButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Keep")
    }

    val discardFrameTextLambda: @Composable () -> Unit = {
        Text("Discard this frame?")
    }

    val mapTextLambda: @Composable () -> Unit = {
        Text("Map")
    }

    val gridTextLambda: @Composable () -> Unit = {
        Text("Grid")
    }

    val frameTextLambda: @Composable () -> Unit = {
        Text("Frame")
    }

    /**
     * The chip is always drawn as selected, and its click goes to noOp, so it acts as a fixed
     * marker of the current mode rather than a toggle.
     */
    val frameButtonLambda: @Composable () -> Unit = {
        FilterChip(
            selected = true,
            onClick = ::noOp,
            label = frameTextLambda,
        )
    }

    val prevIconLambda: @Composable RowScope.() -> Unit = {
        Text("◀")
    }

    val tonightTextLambda: @Composable () -> Unit = {
        Text("Tonight")
    }

    val goToNightTextLambda: @Composable () -> Unit = {
        Text("Go to night…")
    }

    val nextIconLambda: @Composable RowScope.() -> Unit = {
        Text("▶")
    }

    /**
     * Shows the expected date layout as plain text; it is only a label and does not parse or
     * format any date.
     */
    val dateFormatTextLambda: @Composable () -> Unit = {
        Text("yyyy-mm-dd")
    }

    val noConfigTextLambda: @Composable () -> Unit = {
        Text("No config is open.")
    }

    val openConfigTextLambda: @Composable () -> Unit = {
        Text("Open a config…")
    }

    val percentTextLambda: @Composable () -> Unit = {
        Text("%")
    }

    val pxTextLambda: @Composable () -> Unit = {
        Text("px")
    }

    /**
     * Uses the Unicode minus sign rather than a hyphen, so it looks like a true minus beside the
     * plus label.
     */
    val minusIconLambda: @Composable RowScope.() -> Unit = {
        Text("\u2212")
    }

    val plusIconLambda: @Composable RowScope.() -> Unit = {
        Text("+")
    }

    val broadbandTextLambda: @Composable () -> Unit = {
        Text("Broadband")
    }

    val narrowbandTextLambda: @Composable () -> Unit = {
        Text("Narrowband")
    }

    val dismissButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Dismiss")
    }

    val reloadButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Reload…")
    }

    val dragHintTextLambda: @Composable () -> Unit = {
        HintText(
            "Drag to move; drag the round handle to turn. " +
                "Nothing is saved until Create or Move.",
        )
    }

    val createTargetLambda: @Composable RowScope.() -> Unit = {
        Text("Create planned target…")
    }

    val moveAndSaveLambda: @Composable RowScope.() -> Unit = {
        Text("Move and save")
    }

    /**
     * Turning off wrapping and allowing one line keeps this label from breaking inside a narrow
     * button; with Text's default overflow, extra text is clipped.
     */
    val centerOnHeadLambda: @Composable RowScope.() -> Unit = {
        Text("Center on the head", softWrap = false, maxLines = 1)
    }

    val newFrameLambda: @Composable RowScope.() -> Unit = {
        Text("New frame")
    }

    val targetLambda: @Composable RowScope.() -> Unit = {
        Text("Target", softWrap = false, maxLines = 1)
    }

    val createAndSaveLambda: @Composable RowScope.() -> Unit = {
        Text("Create and save")
    }

    val cancelLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val nameLambda: @Composable () -> Unit = {
        Text("Name")
    }

    /**
     * Passed as a function reference, so the chip gets an onClick that ignores every click.
     */
    private fun noOp() { /* click handler that does nothing */ }
}
