package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambdas used for the labels and buttons of the processing screen,
// and the label functions they call.

@Composable
private fun RowScope.removeArchivedSubsLabel() {
    // Drawn in the theme's error colour, unlike the other labels in this file, so the removal
    // action stands out.
    Text("Remove archived subs", color = MaterialTheme.colorScheme.error)
}

@Composable
private fun RowScope.restoreLabel2() { Text("Restore") }

@Composable
private fun RowScope.cancelLabel2() { Text("Cancel") }

@Composable
private fun RowScope.scanForSubsLabel() { Text("Scan for subs") }

@Composable
private fun RowScope.addFolderLabel() { Text("Add folder…") }

@Composable
private fun RowScope.removeLabel() { Text("remove") }

@Composable
private fun RowScope.selectAllLabel() { Text("Select all") }

@Composable
private fun RowScope.selectNoneLabel() { Text("Select none") }

@Composable
private fun RowScope.archiveTheseSubsLabel() { Text("Archive these subs") }

@Composable
private fun RowScope.showScriptLabel() { Text("Show script") }

@Composable
private fun RowScope.blinkFirstLabel() { Text("Blink first") }

@Composable
private fun RowScope.buildWithoutBlinkingLabel() { Text("Build without blinking") }

@Composable
private fun RowScope.cancelBlinkLabel() { Text("Cancel") }

/**
 * The dropdown arrow is a text glyph, so it takes the surrounding text style rather than an icon
 * tint.
 */
@Composable
private fun RowScope.dropdownArrowIcon() { Text("▾") }

/**
 * These three have no RowScope receiver, so they can be called outside a Row.
 */
@Composable
private fun blinkFlatSubsQuestion() { Text("Blink the flat subs first?") }

@Composable
private fun blinkInboxLabel() { Text("Blink Inbox") }

@Composable
private fun blinkOriginalsLabel() { Text("Blink originals…") }

/**
 * Kept as top-level vals, so each slot gets the same lambda instance on every recomposition.
 */
private val abandonRemoteJobContent: @Composable RowScope.() -> Unit = { abandonRemoteJobButton() }

private val removeThemContent: @Composable RowScope.() -> Unit = { removeThemButtonContent() }

private val dismissContent: @Composable RowScope.() -> Unit = { dismissButton() }

private val archiveSubsContent: @Composable RowScope.() -> Unit = { removeArchivedSubsLabel() }

private val buildLinkContent: @Composable RowScope.() -> Unit = { buildLinkButton() }

/**
 * Typed () -> Unit without RowScope, so it fits slots like a dialog's button parameters, not
 * Button content.
 */
private val cancelDialogContent: @Composable () -> Unit = { buildUnlinkButton() }

private val queueFlatsContent: @Composable RowScope.() -> Unit = { buildQueueFlatsButton() }

private val chooseContent: @Composable RowScope.() -> Unit = { buildChooseButton() }

private val reviewContent: @Composable RowScope.() -> Unit = { buildReviewButton() }

private val restoreContent: @Composable RowScope.() -> Unit = { restoreLabel2() }

private val blinkDialogContent: @Composable () -> Unit = { buildCalibrateAnywayButton() }

/**
 * What shows on screen is the callee's text, here "Cancel", not what the property name suggests.
 */
private val blinkFirstContent: @Composable RowScope.() -> Unit = { cancelLabel2() }

private val buildWithoutBlinkingContent: @Composable RowScope.() -> Unit = { scanForSubsLabel() }

private val cancelBlinkContent: @Composable RowScope.() -> Unit = { addFolderLabel() }

private val removeContent: @Composable RowScope.() -> Unit = { removeLabel() }

private val applyDefaultLambda: @Composable RowScope.() -> Unit = { blinkFirstLabel() }

private val archiveDialogContent: @Composable RowScope.() -> Unit = { buildDialogCancelButton() }
