package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.b.g.c_2
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.taldarix.nightfront.ui.RemoteJobCoordinator

// Composable slots and the label and button functions behind them for the processing screen.
// Members used here from elsewhere in the object, as Kotlin signatures:
//   @Composable fun `as`.processingCancelButton()
//   @Composable fun `as`.cancelButtonSecondContent()
//   @Composable fun `as`.dismissAllButtonContent()
//   @Composable fun `as`.removeThemButtonContent()
//   @Composable fun `as`.blinkFirstLabel()
//   @Composable fun buildUnlinkButton()
object ProcessingScreenComposables {

    /**
     * Each slot is created once, when the object initializes, so callers get the same lambda
     * instance on every composition. A slot's body runs only when it is composed, so it can call
     * functions declared further down.
     */
    val blinkSlot: @Composable `as`.() -> Unit = { processingCancelButton() }

    @Composable
    private fun `as`.abandonRemoteJobButton() {
        Text("Abandon remote job…")
    }

    val abandonRemoteJobSlot: @Composable `as`.() -> Unit = { abandonRemoteJobButton() }

    val chooseSlot: @Composable `as`.() -> Unit = { cancelButtonSecondContent() }

    @Composable
    private fun `as`.dismissLabel() = Text("Dismiss")

    val blankNoteHintSlot: @Composable `as`.() -> Unit = { dismissLabel() }

    @Composable
    private fun `as`.calibratedBlinkSlot() {
        // The label is picked from the coordinator each time this composes: "Collecting…" while it
        // reports collecting, otherwise "Collect now".
        val isBusy = RemoteJobCoordinator.isCollecting()
        Text(if (isBusy) "Collecting…" else "Collect now")
    }

    val dismissAllButtonSlot: @Composable `as`.() -> Unit =
        { dismissAllButtonContent() }

    val calibratedSlot: @Composable `as`.() -> Unit = { calibratedBlinkSlot() }

    @Composable
    private fun `as`.secondDismissLabel() = Text("Dismiss")

    val dismissSlot: @Composable `as`.() -> Unit = { secondDismissLabel() }

    val removeThemButtonSlot: @Composable `as`.() -> Unit =
        { removeThemButtonContent() }

    val badgeSlot: @Composable `as`.() -> Unit = { removeBadgeButton() }

    @Composable
    private fun `as`.rescanButton() = Text("Rescan")

    val scansSlot: @Composable `as`.() -> Unit = { rescanButton() }

    /**
     * Declared on c_2 rather than `as`, so emptyHint can only be placed where a c_2 receiver is in
     * scope.
     */
    @Composable
    private fun c_2.selectStatusHint() {
        Text(
            "Select a status above to list its projects.",
            style = MaterialTheme.typography.l(),
            color = MaterialTheme.colorScheme.f()
        )
    }

    val emptyHint: @Composable c_2.() -> Unit = { selectStatusHint() }

    @Composable
    private fun `as`.removeBadgeButton() = Text("Remove…", style = MaterialTheme.typography.l())

    val removeItemSlot: @Composable `as`.() -> Unit =
        { removeItemButton() }

    @Composable
    private fun `as`.removeItemButton() = Text("Remove…")

    @Composable
    private fun `as`.nightOverflowBlock() = Text("Stack")

    @Composable
    private fun `as`.stackButton() = Text("Stack")

    val stackSlot: @Composable `as`.() -> Unit =
        { stackButton() }

    @Composable
    private fun `as`.allFilterButton() = Text("All")

    val filters: @Composable `as`.() -> Unit = { allFilterButton() }

    @Composable
    private fun `as`.noneFilterButton() = Text("None")

    @Composable
    private fun `as`.startButton() = Text("Start")

    @Composable
    private fun `as`.cancelButton() = Text("Cancel")

    /**
     * Takes no receiver, so this content can be placed outside an `as` scope.
     */
    val cancelDialogContent: @Composable () -> Unit = { buildUnlinkButton() }

    @Composable
    private fun replacementSlot() = Text("Stack all active projects")

    @Composable
    private fun `as`.onlyNewLightsButton() {
        Text("Only the new lights")
    }

    @Composable
    private fun `as`.continueButton() = Text("Continue")

    val applyDefaultLambda: @Composable `as`.() -> Unit =
        { blinkFirstLabel() }
}
