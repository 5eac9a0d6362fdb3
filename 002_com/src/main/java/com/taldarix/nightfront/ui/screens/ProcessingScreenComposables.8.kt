package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.b.g.c_2
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Holds the composable labels and button lambdas of the processing screen.
object ProcessingScreenComposables {
    /**
     * Each lambda is built once, when the object initializes, so every caller gets the same
     * instance. The receiver is passed on explicitly as this to the label function.
     */
    private val abandonRemoteJobContent: @Composable (`as`.() -> Unit) = { abandonRemoteJobButton(this) }
    private val rescanContent: @Composable (`as`.() -> Unit) = {
        rescanButton(this)
    }
    /**
     * This one takes a c_2 receiver instead of `as`, so it fits only slots that provide that
     * scope.
     */
    private val selectStatusHintContent: @Composable (c_2.() -> Unit) = {
        selectStatusHint(this)
    }

    private val removeItemContent: @Composable (`as`.() -> Unit) = { removeItemButton(this) }
    private val stackContent: @Composable (`as`.() -> Unit) = { stackButton(this) }
    private val allFilterContent: @Composable (`as`.() -> Unit) = { allFilterButton(this) }
    private val noneFilterContent: @Composable (`as`.() -> Unit) = { noneFilterButton(this) }

    private val applyDefaultLambda: @Composable (`as`.() -> Unit) = { blinkFirstLabel(this) }


    private val adoptLayoutLambda: @Composable (`as`.() -> Unit) = { chooseLabel(this) }
    private val moveToLibraryContent: @Composable (`as`.() -> Unit) = { moveToLibraryLabel(this) }
    private val applyReadoutLambda: @Composable (`as`.() -> Unit) = { moveToLibraryTopLabel(this) }

    /**
     * It has no receiver, so it can fill a content slot typed as a plain composable function.
     */
    private val applyOffsetLambda: @Composable (() -> Unit) = { blankNoteHintLabel() }

    private val applyCompletionLambda: @Composable (`as`.() -> Unit) = { saveLabel(this) }

    private val applyRejectionLambda: @Composable (`as`.() -> Unit) = { clearAnnotationLabel(this) }

    private val cancelLabelContent: @Composable (`as`.() -> Unit) = { cancelLabel3(this) }

    private val cancelLambda: @Composable (`as`.() -> Unit) = { renameLabel(this) }

    @Composable private fun adoptLayoutLabel(scope: `as`) = Text("Adopt managed layout…")
    @Composable private fun notNowLabel(scope: `as`) = Text("Not now")
    @Composable private fun defaultOffsetLabel() = Text("Default offset")
    /**
     * maxLines = 1 keeps the placeholder on one row. Text's default overflow clips anything longer
     * instead of wrapping it.
     */
    @Composable private fun notStatedOffsetLabel() =
        Text("not stated", maxLines = 1)
    @Composable private fun defaultReadoutModeLabel() = Text("Default readout mode")
    @Composable private fun notStatedReadoutLabel() =
        Text("not stated", maxLines = 1)
    @Composable private fun applyReadoutLabel(scope: `as`) = Text("Apply")
    @Composable private fun highGainModeLabel() = Text("1 = HighGainMode16BIT")
    @Composable private fun applyOffsetLabel(scope: `as`) = Text("Apply")
    /**
     * This uses the same one-line limit as the placeholders, so the status word never wraps.
     */
    @Composable private fun completedLabel() = Text("Completed", maxLines = 1)
    @Composable private fun applyCompletionLabel(scope: `as`) = Text("Apply")
    @Composable private fun rejectedLabel() = Text("rejected", maxLines = 1)
    @Composable private fun applyRejectionLabel(scope: `as`) = Text("Apply")
    @Composable private fun restoreLabel(scope: `as`) = Text("Restore")
    @Composable private fun cancelLabel(scope: `as`) = Text("Cancel")
    @Composable private fun applyAndStackLabel(scope: `as`) = Text("Apply and stack")
    @Composable private fun cancelStackLabel(scope: `as`) = Text("Cancel")
    @Composable private fun continueLabel(scope: `as`) = Text("Continue")
}
