package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by the processing screen's dialogs.
@Composable
private fun buildRecalibrateCloseButton(scope: RowScope) {
    Text("Close — I'll re-calibrate")
}

@Composable
private fun buildOrganizeByPanelButton(scope: RowScope) {
    Text("Organize by panel")
}

@Composable
private fun buildDialogCloseButton(scope: RowScope) {
    Text("Close")
}

@Composable
private fun buildMoveAnywayButton(scope: RowScope) {
    Text("Move anyway")
}

@Composable
private fun buildCancelButton(scope: RowScope) {
    Text("Cancel")
}

@Composable
private fun buildMergeButton(scope: RowScope) {
    Text("Merge")
}

@Composable
private fun buildConfirmCloseButton(scope: RowScope) {
    Text("Close")
}

@Composable
private fun buildCancelPanelButton(scope: RowScope) {
    Text("Cancel")
}

/**
 * Close and Cancel each appear in several builders with identical text. Each builder holds its own
 * string, so changing one label leaves the others unchanged.
 */
@Composable
private fun buildReviewCloseButton(scope: RowScope) {
    Text("Close")
}

@Composable
private fun buildDialogCancelButton(scope: RowScope) {
    Text("Cancel")
}

@Composable
private fun buildLinkButton(scope: RowScope) {
    Text("Link…")
}

@Composable
private fun buildReshootFlatsButton(scope: RowScope) {
    Text("Reshoot flats…")
}

@Composable
private fun buildQueueFlatsButton(scope: RowScope) {
    Text("Queue flats…")
}

@Composable
private fun buildChooseButton(scope: RowScope) {
    Text("Choose…")
}

@Composable
private fun buildReviewButton(scope: RowScope) {
    Text("Review…")
}

@Composable
private fun buildUnlinkButton() {
    Text("Unlink")
}

@Composable
private fun buildCalibrateAnywayButton() {
    // bodySmall renders this label smaller than every other label here, which all use the default
    // text style.
    Text(
        "calibrate anyway",
        style = MaterialTheme.typography.bodySmall,
    )
}
