package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambda slots of the processing screen and the label texts they render.
object ProcessingScreenComposables {

    /**
     * Each slot is a val in an object, so it is built once and every composition receives the same
     * lambda instance.
     */
    val cancelContent: @Composable `as`.() -> Unit = { processingCancelButton() }

    val chooseSlot: @Composable `as`.() -> Unit = { cancelButtonSecondContent() }

    val composableLambda03: @Composable `as`.() -> Unit = { dismissAllButtonContent() }

    /**
     * Unlike the `as` slots, this one has no receiver, so it fits slots typed as a plain () ->
     * Unit and can be called without an `as` in scope.
     */
    val composableLambda22: @Composable () -> Unit = { stackAllActiveButton() }

    val composableLambda23: @Composable `as`.() -> Unit = { onlyNewLightsButton() }

    val composableLambda24: @Composable `as`.() -> Unit = { continueButton() }

    val cancelButtonLabel: @Composable `as`.() -> Unit = { renderCancelButton() }

    @Composable
    private fun `as`.renderCancelButton() {
        Text("Cancel")
    }

    val composableLambda26: @Composable `as`.() -> Unit = { renderUseNewFlatButton() }

    @Composable
    private fun `as`.renderUseNewFlatButton() {
        Text("Use the new flat")
    }

    val composableLambda27: @Composable `as`.() -> Unit = { renderKeepOldFlatButton() }

    @Composable
    private fun `as`.renderKeepOldFlatButton() {
        Text("Keep the old flat")
    }

    /**
     * This one also has no receiver, so the question goes in a plain slot, while the two answers
     * above need an `as` receiver.
     */
    val cancelButtonSecond: @Composable () -> Unit = { renderUseNewFlatElsewhereText() }

    @Composable
    private fun renderUseNewFlatElsewhereText() {
        Text("Use the new flat elsewhere?")
    }

    val composableLambda29: @Composable `as`.() -> Unit = { renderEllipsisText() }

    @Composable
    private fun `as`.renderEllipsisText() {
        // The label is this single glyph, with no other text.
        Text("⋯")
    }

    /**
     * Private, so only code in this object can pass it on.
     */
    private val composableLambda30: @Composable () -> Unit = { renderRenameEllipsisText() }

    @Composable
    private fun renderRenameEllipsisText() {
        Text("Rename…")
    }

    private val composableLambda31: @Composable `as`.() -> Unit = { renderOrganizeButton() }

    @Composable
    private fun `as`.renderOrganizeButton() {
        Text("Organize")
    }

    private val composableLambda32: @Composable `as`.() -> Unit = { renderOrganizeActionButton() }

    @Composable
    private fun `as`.renderOrganizeActionButton() {
        Text("Organize")
    }

    private val composableLambda33: @Composable `as`.() -> Unit = { renderReviewButton() }

    @Composable
    private fun `as`.renderReviewButton() {
        Text("Review")
    }

    @Composable
    private fun `as`.renderReviewActionButton() {
        Text("Review")
    }

    @Composable
    private fun `as`.renderStackButton() {
        Text("Stack")
    }

    @Composable
    private fun `as`.renderStackActionButton() {
        Text("Stack")
    }

    val applyDefaultLambda: @Composable `as`.() -> Unit = { blinkFirstLabel() }

    @Composable
    private fun renderNewFolderNameText() {
        Text("New folder name")
    }

    @Composable
    private fun `as`.renderRenameButton() {
        Text("Rename")
    }

    @Composable
    private fun `as`.renderCancelActionButton() {
        Text("Cancel")
    }

    @Composable
    private fun `as`.renderRenameActionButton() {
        Text("Rename")
    }

    @Composable
    private fun `as`.renderCloseButton() {
        Text("Close")
    }

    val abandonRemoteJobContent: @Composable `as`.() -> Unit = { abandonRemoteJobButton() }

    @Composable
    private fun `as`.renderCancelDialogButton() {
        Text("Cancel")
    }
}
