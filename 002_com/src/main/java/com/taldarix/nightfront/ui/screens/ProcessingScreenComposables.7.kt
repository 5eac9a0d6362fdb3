package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable slots and label texts for the blink, choose, move-to-library, save, cancel,
// rename and folder controls on the processing screen.
internal object ProcessingScreenComposables {

    // Slots whose content is built by composables declared with the rest of the screen.
    val blinkSlot: @Composable `as`.() -> Unit = { this.processingCancelButton() }
    /**
     * Each slot is a lambda with an `as` receiver, so `this` is whatever `as` instance the caller
     * supplies, and the slot can only be invoked inside that scope.
     */
    val chooseSlot: @Composable `as`.() -> Unit = { this.cancelButtonSecondContent() }
    val cancelSlot: @Composable `as`.() -> Unit = { this.dismissAllButtonContent() }
    val dismissSlot: @Composable `as`.() -> Unit = { this.abandonRemoteJobButton() }
    val collectSlot: @Composable `as`.() -> Unit = { this.collectButton() }
    val dismissAltSlot: @Composable `as`.() -> Unit = { this.dismissButtonAlt() }
    val rescanSlot: @Composable `as`.() -> Unit = { this.rescanButton() }

    val blinkLabelSlot: @Composable `as`.() -> Unit = { this.selectAllLabel() }
    val chooseLabelSlot: @Composable `as`.() -> Unit = { this.selectNoneLabel() }
    val cancelLabelSlot: @Composable `as`.() -> Unit = { this.archiveTheseSubsLabel() }
    val dismissLabelSlot: @Composable `as`.() -> Unit = { this.showScriptLabel() }
    val buttonLabelSlot: @Composable `as`.() -> Unit = { this.blinkFirstLabel() }
    val cancelletSlot: @Composable `as`.() -> Unit = { this.buildWithoutBlinkingLabel() }
    val saveLabelSlot: @Composable `as`.() -> Unit = { this.cancelBlinkLabel() }
    val dropdownArrowIconSlot: @Composable `as`.() -> Unit = { this.dropdownArrowIcon() }

    /**
     * These have no receiver and call members of this object, so they fit wherever a plain
     * composable is expected.
     */
    val blinkFlatSubsQuestionText: @Composable () -> Unit = { ProcessingScreenComposables.blinkFlatSubsQuestion() }
    val blinkInboxLabelText: @Composable () -> Unit = { ProcessingScreenComposables.blinkInboxLabel() }

    val blinkCalibratedText: @Composable () -> Unit = {
        Text(text = "Blink calibrated…")
    }

    val blinkButtonText: @Composable `as`.() -> Unit = {
        Text(text = "Blink")
    }

    val chooseButtonText: @Composable `as`.() -> Unit = {
        Text(text = "Choose…")
    }

    val moveToLibraryText: @Composable `as`.() -> Unit = {
        Text(text = "▲ Move to library")
    }

    /**
     * Same text as moveToLibraryText but a separate value, so edits to one do not reach the other.
     */
    val moveToLibraryTopText: @Composable `as`.() -> Unit = {
        Text(text = "▲ Move to library")
    }

    val blankNoteHint: @Composable () -> Unit = {
        Text(text = "leave blank to not state it")
    }

    val saveOrNoteButtonText: @Composable `as`.() -> Unit = {
        Text(text = "Save")
    }

    /**
     * The color is read from the active MaterialTheme when composed, so it follows the current
     * scheme.
     */
    val clearAnnotationText: @Composable `as`.() -> Unit = {
        Text(text = "Clear annotation", color = MaterialTheme.colorScheme.w)
    }

    val cancelButtonText3: @Composable `as`.() -> Unit = {
        Text(text = "Cancel")
    }

    val renameMenuText: @Composable `as`.() -> Unit = {
        Text(text = "Rename…")
    }

    val newRigFolderText: @Composable `as`.() -> Unit = {
        Text(text = "New rig folder…")
    }

    val rescanText: @Composable `as`.() -> Unit = {
        Text(text = "Rescan")
    }

    /**
     * The ±1° is only label text; no tolerance is applied here.
     */
    val matchFlatsLabelText: @Composable () -> Unit = {
        Text(text = "Match flats on rotator angle (±1°)", style = MaterialTheme.typography.k)
    }

    val makePrimaryText: @Composable `as`.() -> Unit = {
        Text(text = "Make primary")
    }

    val adoptText: @Composable `as`.() -> Unit = {
        Text(text = "Adopt")
    }

    /**
     * Separate from cancelButtonText3 despite the identical text; both must change together to
     * keep the labels consistent.
     */
    val cancelButtonText: @Composable `as`.() -> Unit = {
        Text(text = "Cancel")
    }

    val folderNameTitle: @Composable () -> Unit = {
        Text(text = "Folder name")
    }

}
