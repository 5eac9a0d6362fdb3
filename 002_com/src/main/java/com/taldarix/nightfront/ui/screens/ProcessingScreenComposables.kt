/*
 * Gathers the fixed button texts, dialog prompts and hints of a processing screen into one
 * singleton object, each held as a composable lambda that a screen can hand to a button, row,
 * dialog or lazy-list slot. Most entries are a small private @Composable function that emits one
 * Text, wrapped in a val lambda, and sometimes exposed again through a getter property that
 * returns that val. The lambdas come in three receiver shapes (RowScope, LazyItemScope and none),
 * plus some typed (RowScope) -> Unit that take the scope as an ordinary argument, and the shape
 * decides which slots accept them. The collect label is the one piece of content that reads
 * outside state: it asks RemoteJobCoordinator.isCollecting() each time it composes, while every
 * other label prints a literal string.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import com.taldarix.nightfront.ui.RemoteJobCoordinator

/**
 * As a Kotlin object, this has one instance, and its vals are initialised once in textual order.
 * Every caller that reads a val therefore gets the same lambda reference on every recomposition,
 * rather than a new lambda built at the call site.
 */
object ProcessingScreenComposables {
    // Composable lambdas kept as singletons, with the properties that expose them.
    private val abandonRemoteJobButtonLambda: @Composable RowScope.() -> Unit = { abandonRemoteJobButton() }

    private val collectButtonLambda: @Composable RowScope.() -> Unit = { collectButton() }

    private val dismissButtonAltLambda: @Composable RowScope.() -> Unit = { dismissButtonAlt() }

    private val removeBadgeButtonLambda: @Composable RowScope.() -> Unit = { removeBadgeButton() }

    private val rescanButtonLambda: @Composable RowScope.() -> Unit = { rescanButton() }

    /**
     * The private label functions named in this block return Unit and emit their Text directly, so
     * each lambda is only a stored, reusable reference to that call.
     */
    private val selectAllLabelLambda: @Composable RowScope.() -> Unit = { selectAllLabel() }

    private val selectNoneLabelLambda: @Composable RowScope.() -> Unit = { selectNoneLabel() }

    private val archiveTheseSubsLabelLambda: @Composable RowScope.() -> Unit = { archiveTheseSubsLabel() }

    private val showScriptLabelLambda: @Composable RowScope.() -> Unit = { showScriptLabel() }

    private val blinkFirstLabelLambda: @Composable RowScope.() -> Unit = { blinkFirstLabel() }

    private val buildWithoutBlinkingLabelLambda: @Composable RowScope.() -> Unit = { buildWithoutBlinkingLabel() }

    private val cancelBlinkLabelLambda: @Composable RowScope.() -> Unit = { cancelBlinkLabel() }

    private val blinkFlatSubsQuestionLambda: @Composable () -> Unit = { blinkFlatSubsQuestion() }

    private val dropdownArrowIconLambda: @Composable RowScope.() -> Unit = { dropdownArrowIcon() }

    private val blinkInboxLabelLambda: @Composable () -> Unit = { blinkInboxLabel() }

    private val blinkOriginalsLabelLambda: @Composable () -> Unit = { blinkOriginalsLabel() }

    private val calibratedBlinkLabelLambda: @Composable () -> Unit = { calibratedBlinkLabel() }

    private val blinkLabelLambda: @Composable RowScope.() -> Unit = { blinkLabel() }

    private val chooseLabelLambda: @Composable RowScope.() -> Unit = { chooseLabel() }

    private val moveToLibraryLabelLambda: @Composable RowScope.() -> Unit = { moveToLibraryLabel() }

    private val moveToLibraryTopLabelLambda: @Composable RowScope.() -> Unit = { moveToLibraryTopLabel() }

    private val blankNoteHintLabelLambda: @Composable () -> Unit = { blankNoteHintLabel() }

    private val saveLabelLambda: @Composable RowScope.() -> Unit = { saveLabel() }

    private val clearAnnotationLabelLambda: @Composable RowScope.() -> Unit = { clearAnnotationLabel() }

    private val cancelLabel3Lambda: @Composable RowScope.() -> Unit = { cancelLabel3() }

    private val renameLabelLambda: @Composable RowScope.() -> Unit = { renameLabel() }

    private val newRigFolderLabelLambda: @Composable RowScope.() -> Unit = { newRigFolderLabel() }

    private val rescanLabelLambda: @Composable RowScope.() -> Unit = { rescanLabel() }

    private val matchFlatsLabelLambda: @Composable () -> Unit = { matchFlatsLabel() }

    private val makePrimaryLabelLambda: @Composable RowScope.() -> Unit = { makePrimaryLabel() }

    private val adoptLabelLambda: @Composable RowScope.() -> Unit = { adoptLabel() }

    private val cancelButtonLabelLambda: @Composable RowScope.() -> Unit = { cancelButtonLabel() }

    private val folderNameLabelLambda: @Composable () -> Unit = { folderNameLabel() }

    private val adoptLayoutLabelLambda: @Composable RowScope.() -> Unit = { adoptLayoutLabel() }

    private val notNowLabelLambda: @Composable RowScope.() -> Unit = { notNowLabel() }

    /**
     * defaultOffsetLabel takes no parameters, so this receiver-less wrapper can call it with
     * nothing in scope.
     */
    private val defaultOffsetLabelLambda: @Composable () -> Unit = { defaultOffsetLabel() }

    private val notStatedOffsetLabelLambda: @Composable () -> Unit = { notStatedOffsetLabel() }

    private val defaultReadoutModeLabelLambda: @Composable () -> Unit = { defaultReadoutModeLabel() }

    private val notStatedReadoutLabelLambda: @Composable () -> Unit = { notStatedReadoutLabel() }

    private val applyReadoutLabelLambda: @Composable RowScope.() -> Unit = { applyReadoutLabel() }

    private val highGainModeLabelLambda: @Composable () -> Unit = { highGainModeLabel() }

    private val applyOffsetLabelLambda: @Composable RowScope.() -> Unit = { applyOffsetLabel() }

    /**
     * completedLabel caps its text at one line, so whatever slot holds this lambda gets a
     * single-line "Completed".
     */
    private val completedLabelLambda: @Composable () -> Unit = { completedLabel() }

    private val applyCompletionLabelLambda: @Composable RowScope.() -> Unit = { applyCompletionLabel() }

    private val rejectedLabelLambda: @Composable () -> Unit = { rejectedLabel() }

    private val applyRejectionLabelLambda: @Composable RowScope.() -> Unit = { applyRejectionLabel() }

    private val restoreLabelLambda: @Composable RowScope.() -> Unit = { restoreLabel() }

    private val cancelLabelLambda: @Composable RowScope.() -> Unit = { cancelLabel() }

    private val applyAndStackLabelLambda: @Composable RowScope.() -> Unit = { applyAndStackLabel() }

    private val cancelStackLabelLambda: @Composable RowScope.() -> Unit = { cancelStackLabel() }

    private val continueLabelLambda: @Composable RowScope.() -> Unit = { continueLabel() }

    private val renderCloseButton2Lambda: @Composable RowScope.() -> Unit = { renderCloseButton2() }

    private val renderProcessingCancelButtonLambda: @Composable RowScope.() -> Unit = { renderProcessingCancelButton() }

    private val renderSecondCancelButtonLambda: @Composable RowScope.() -> Unit = { renderSecondCancelButton() }

    private val renderMeasureButtonLambda: @Composable RowScope.() -> Unit = { renderMeasureButton() }

    private val renderThirdCancelButtonLambda: @Composable RowScope.() -> Unit = { renderThirdCancelButton() }

    private val renderStackButton2Lambda: @Composable RowScope.() -> Unit = { renderStackButton2() }

    private val renderFourthCancelButtonLambda: @Composable RowScope.() -> Unit = { renderFourthCancelButton() }

    private val renderDestinationFolderLabelLambda: @Composable () -> Unit = { renderDestinationFolderLabel() }

    private val renderBrowseButtonLambda: @Composable RowScope.() -> Unit = { renderBrowseButton() }

    private val renderResetStackingButtonLambda: @Composable RowScope.() -> Unit = { renderResetStackingButton() }

    private val renderCopySettingsButtonLambda: @Composable RowScope.() -> Unit = { renderCopySettingsButton() }

    private val renderResetWbppButtonLambda: @Composable RowScope.() -> Unit = { renderResetWbppButton() }

    private val renderResetCalibrationButtonLambda: @Composable RowScope.() -> Unit = { renderResetCalibrationButton() }

    private val renderSecondBrowseButtonLambda: @Composable RowScope.() -> Unit = { renderSecondBrowseButton() }

    private val renderClearButtonLambda: @Composable RowScope.() -> Unit = { renderClearButton() }

    private val renderAllButtonLambda: @Composable RowScope.() -> Unit = { renderAllButton() }

    private val renderNoneButtonLambda: @Composable RowScope.() -> Unit = { renderNoneButton() }

    private val renderFifthCancelButtonLambda: @Composable RowScope.() -> Unit = { renderFifthCancelButton() }

    /**
     * Each of these is a get() accessor, so the backing val is read on every access rather than
     * once while the object initialises. This lets an accessor name a val declared further down
     * the object: a plain initialiser reading a later val during object construction would see it
     * before it is set.
     */
    val blinkSlotContent: @Composable RowScope.() -> Unit get() = blinkSlot

    val chooseSlotContent: @Composable RowScope.() -> Unit get() = chooseSlot

    val composableLambda03Content: @Composable RowScope.() -> Unit get() = composableLambda03

    val composableLambda04Content: @Composable RowScope.() -> Unit get() = composableLambda04

    val composableLambda05Content: @Composable RowScope.() -> Unit get() = composableLambda05

    val composableLambda06Content: @Composable RowScope.() -> Unit get() = composableLambda06

    val composableLambda07Content: @Composable RowScope.() -> Unit get() = composableLambda07

    val composableLambda08Content: @Composable RowScope.() -> Unit get() = composableLambda08

    /**
     * Returns the private lambda from the top of the object, so outside code can reach that
     * instance while the val itself stays private.
     */
    val abandonRemoteJobButtonContent: @Composable RowScope.() -> Unit get() = abandonRemoteJobButtonLambda

    val collectButtonContent: @Composable RowScope.() -> Unit get() = collectButtonLambda

    val dismissButtonAltContent: @Composable RowScope.() -> Unit get() = dismissButtonAltLambda

    val removeBadgeButtonContent: @Composable RowScope.() -> Unit get() = removeBadgeButtonLambda

    val rescanButtonContent: @Composable RowScope.() -> Unit get() = rescanButtonLambda

    /**
     * This one's receiver is LazyItemScope rather than RowScope, so it only fits a slot whose content lambda
     * takes a LazyItemScope receiver. Giving it the RowScope type would not compile.
     */
    val composableLambda14Content: @Composable LazyItemScope.() -> Unit get() = composableLambda14

    val composableLambda15Content: @Composable RowScope.() -> Unit get() = composableLambda15

    val composableLambda16Content: @Composable RowScope.() -> Unit get() = composableLambda16

    val composableLambda17Content: @Composable RowScope.() -> Unit get() = composableLambda17

    val allFilterButtonContent: @Composable RowScope.() -> Unit get() = allFilterButton

    val composableLambda19Content: @Composable RowScope.() -> Unit get() = composableLambda19

    val composableLambda20Content: @Composable RowScope.() -> Unit get() = composableLambda20

    val composableLambda21Content: @Composable RowScope.() -> Unit get() = composableLambda21

    /**
     * Like the other receiver-less entries, this cannot be passed to the RowScope-receiver slots that
     * most of these properties serve.
     */
    val composableLambda22Content: @Composable () -> Unit get() = composableLambda22

    val composableLambda23Content: @Composable RowScope.() -> Unit get() = composableLambda23

    val composableLambda24Content: @Composable RowScope.() -> Unit get() = composableLambda24

    val cancelSlotContent: @Composable RowScope.() -> Unit get() = cancelContent

    val composableLambda26Content: @Composable RowScope.() -> Unit get() = composableLambda26

    val composableLambda27Content: @Composable RowScope.() -> Unit get() = composableLambda27

    // Composable lambda singletons for the processing screen's buttons and labels.
    /**
     * The argument is ignored here and in the next six labels. It exists only so the lambda
     * matches slots typed (RowScope) -> Unit. Each val is read from this object, so every caller gets
     * the same lambda instance.
     */
    val cancelButtonSecond: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        Text("Cancel")
    }

    /**
     * Same text as cancelButtonSecond but a separate lambda object, so two slots filled from the
     * two vals hold references that are not equal.
     */
    val cancelButtonThird: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        Text("Cancel")
    }

    /**
     * The Dismiss labels use typography.bodySmall, while the Cancel, Open folder and Remove them labels
     * keep Text's default style.
     */
    val dismissAllButton: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        Text("Dismiss all", style = MaterialTheme.typography.bodySmall)
    }

    val cancelButtonFourth: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        Text("Cancel")
    }

    val dismissButton: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        Text("Dismiss", style = MaterialTheme.typography.bodySmall)
    }

    val openFolderButton: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        Text("Open folder")
    }

    val removeThemButton: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        Text("Remove them")
    }

    /**
     * From here on, each lambda forwards its RowScope argument as `scope`, so the renderer receives
     * the caller's value unchanged.
     */
    val abandonRemoteJobButtonLambda: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        abandonRemoteJobButton(scope = it)
    }

    val keepOldFlatButtonLambda: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        renderKeepOldFlatButton(scope = it)
    }

    /**
     * This one takes no RowScope parameter, matching renderUseNewFlatElsewhereText, which has no
     * receiver. It fits a plain slot, while the neighbouring lambdas need a RowScope argument.
     */
    val useNewFlatElsewhereTextLambda: @Composable () -> Unit = @Composable {
        renderUseNewFlatElsewhereText()
    }

    val ellipsisTextLambda: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        renderEllipsisText(scope = it)
    }

    /**
     * Receiver-less like the one above it, because renderRenameEllipsisText is declared without a
     * RowScope.
     */
    val renameEllipsisTextLambda: @Composable () -> Unit = @Composable {
        renderRenameEllipsisText()
    }

    val organizeButtonLambda: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        renderOrganizeButton(scope = it)
    }

    val organizeActionButtonLambda: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        renderOrganizeActionButton(scope = it)
    }

    val reviewButtonLambda: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        renderReviewButton(scope = it)
    }

    val reviewActionButtonLambda: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        renderReviewActionButton(scope = it)
    }

    val stackButtonLambda: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        renderStackButton(scope = it)
    }

    val stackActionButtonLambda: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        renderStackActionButton(scope = it)
    }

    /**
     * renderNewFolderNameText has no receiver, so this label can be given to a slot that provides
     * no scope.
     */
    val newFolderNameTextLambda: @Composable () -> Unit = @Composable {
        renderNewFolderNameText()
    }

    val renameButtonLambda: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        renderRenameButton(scope = it)
    }

    val cancelActionButtonLambda: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        renderCancelActionButton(scope = it)
    }

    val renameActionButtonLambda: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        renderRenameActionButton(scope = it)
    }

    val closeButtonLambda: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        renderCloseButton(scope = it)
    }

    val blinkFirstLabelLambda: @Composable (RowScope) -> Unit = @Composable { it: RowScope ->
        blinkFirstLabel(scope = it)
    }

    // Composable slots and the label and button functions behind them for the processing screen.
    // Members used here from elsewhere in the object, as Kotlin signatures:
    //   @Composable fun RowScope.processingCancelButton()
    //   @Composable fun RowScope.cancelButtonSecondContent()
    //   @Composable fun RowScope.dismissAllButtonContent()
    //   @Composable fun RowScope.removeThemButtonContent()
    //   @Composable fun RowScope.blinkFirstLabel()
    //   @Composable fun buildUnlinkButton()

    val blinkSlot: @Composable RowScope.() -> Unit = { processingCancelButton() }

    /**
     * The RowScope receiver is not read in the body. It only limits callers to code that already
     * has a RowScope in scope, and the text ends in a single ellipsis character.
     */
    @Composable
    private fun RowScope.abandonRemoteJobButton() {
        Text("Abandon remote job…")
    }

    /**
     * Public slot around the private function above, so screens can place the abandon label
     * without calling the private extension themselves.
     */
    val abandonRemoteJobSlot: @Composable RowScope.() -> Unit = { abandonRemoteJobButton() }

    /**
     * Delegates to cancelButtonSecondContent, one of the members listed in the comment above, so
     * the text shown is whatever that function emits.
     */
    val chooseSlot: @Composable RowScope.() -> Unit = { cancelButtonSecondContent() }

    @Composable
    private fun RowScope.dismissLabel() = Text("Dismiss")

    val blankNoteHintSlot: @Composable RowScope.() -> Unit = { dismissLabel() }

    /**
     * Picks its text from the coordinator at composition time. If isCollecting() returns true, the
     * label reads "Collecting…"; if false, it reads "Collect now".
     */
    @Composable
    private fun RowScope.calibratedBlinkSlot() {
        // The flag is read directly during composition and is not remembered, so each
        // recomposition of this function asks the coordinator again. The label updates only when
        // something causes that recomposition.
        val isBusy = RemoteJobCoordinator.isCollecting()
        Text(if (isBusy) "Collecting…" else "Collect now")
    }

    val dismissAllButtonSlot: @Composable RowScope.() -> Unit =
        { dismissAllButtonContent() }

    /**
     * Public RowScope slot that carries the state-dependent collect label, the only content in
     * this object whose text can differ between compositions.
     */
    val calibratedSlot: @Composable RowScope.() -> Unit = { calibratedBlinkSlot() }

    @Composable
    private fun RowScope.secondDismissLabel() = Text("Dismiss")

    val dismissSlot: @Composable RowScope.() -> Unit = { secondDismissLabel() }

    val removeThemButtonSlot: @Composable RowScope.() -> Unit =
        { removeThemButtonContent() }

    /**
     * Uses the small-type "Remove…" variant from removeBadgeButton, unlike removeItemSlot, which
     * uses the default-size one.
     */
    val badgeSlot: @Composable RowScope.() -> Unit = { removeBadgeButton() }

    @Composable
    private fun RowScope.rescanButton() = Text("Rescan")

    val scansSlot: @Composable RowScope.() -> Unit = { rescanButton() }

    /**
     * Declared on LazyItemScope rather than RowScope, so emptyHint can only be placed where a LazyItemScope receiver is in
     * scope.
     */
    @Composable
    private fun LazyItemScope.selectStatusHint() {
        // Drawn in bodySmall with the theme's secondary colour, so the hint reads as muted
        // guidance rather than as a row of the list.
        Text(
            "Select a status above to list its projects.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary
        )
    }

    val emptyHint: @Composable LazyItemScope.() -> Unit = { selectStatusHint() }

    /**
     * Same "Remove…" text as removeItemButton, but in bodySmall, so the two removal labels differ
     * only in type size.
     */
    @Composable
    private fun RowScope.removeBadgeButton() = Text("Remove…", style = MaterialTheme.typography.bodySmall)

    val removeItemSlot: @Composable RowScope.() -> Unit =
        { removeItemButton() }

    @Composable
    private fun RowScope.removeItemButton() = Text("Remove…")

    @Composable
    private fun RowScope.nightOverflowBlock() = Text("Stack")

    @Composable
    private fun RowScope.stackButton() = Text("Stack")

    val stackSlot: @Composable RowScope.() -> Unit =
        { stackButton() }

    @Composable
    private fun RowScope.allFilterButton() = Text("All")

    /**
     * Wraps the "All" filter label. Its companion noneFilterButton, which shows "None", is wrapped
     * further down by noneFilterContent.
     */
    val filters: @Composable RowScope.() -> Unit = { allFilterButton() }

    @Composable
    private fun RowScope.noneFilterButton() = Text("None")

    @Composable
    private fun RowScope.startButton() = Text("Start")

    @Composable
    private fun RowScope.cancelButton() = Text("Cancel")

    /**
     * Takes no receiver, so this content can be placed outside an RowScope scope.
     */
    val cancelDialogContent: @Composable () -> Unit = { buildUnlinkButton() }

    @Composable
    private fun replacementSlot() = Text("Stack all active projects")

    @Composable
    private fun RowScope.onlyNewLightsButton() {
        Text("Only the new lights")
    }

    @Composable
    private fun RowScope.continueButton() = Text("Continue")

    /**
     * Shows the "Blink first" text that blinkFirstLabel emits inside the caller's RowScope.
     */
    val applyDefaultLambda: @Composable RowScope.() -> Unit =
        { blinkFirstLabel() }

    // Composable lambda slots of the processing screen and the label texts they render.

    val cancelContent: @Composable RowScope.() -> Unit = { processingCancelButton() }

    val chooseSlot: @Composable RowScope.() -> Unit = { cancelButtonSecondContent() }

    /**
     * composableLambda03Content returns this val, which emits the dismiss-all content through
     * dismissAllButtonContent.
     */
    val composableLambda03: @Composable RowScope.() -> Unit = { dismissAllButtonContent() }

    /**
     * Unlike the RowScope slots, this one has no receiver, so it fits slots typed as a plain () ->
     * Unit and can be called without an RowScope in scope.
     */
    val composableLambda22: @Composable () -> Unit = { stackAllActiveButton() }

    /**
     * Shows "Only the new lights" and needs a RowScope receiver, unlike the receiver-less
     * composableLambda22 just above it.
     */
    val composableLambda23: @Composable RowScope.() -> Unit = { onlyNewLightsButton() }

    /**
     * Shows "Continue" through continueButton; composableLambda24Content above returns this val.
     */
    val composableLambda24: @Composable RowScope.() -> Unit = { continueButton() }

    /**
     * Emits "Cancel" through renderCancelButton, one of several Cancel labels in this object that
     * are separate instances with identical output.
     */
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { renderCancelButton() }

    @Composable
    private fun RowScope.renderCancelButton() {
        Text("Cancel")
    }

    /**
     * "Use the new flat" answer, read from outside through composableLambda26Content.
     */
    val composableLambda26: @Composable RowScope.() -> Unit = { renderUseNewFlatButton() }

    @Composable
    private fun RowScope.renderUseNewFlatButton() {
        Text("Use the new flat")
    }

    /**
     * "Keep the old flat" answer, read through composableLambda27Content. Both answers need a
     * RowScope, while their question uses a plain slot.
     */
    val composableLambda27: @Composable RowScope.() -> Unit = { renderKeepOldFlatButton() }

    @Composable
    private fun RowScope.renderKeepOldFlatButton() {
        Text("Keep the old flat")
    }

    /**
     * This one also has no receiver, so the question goes in a plain slot, while the two answers
     * above need an RowScope receiver.
     */
    val cancelButtonSecond: @Composable () -> Unit = { renderUseNewFlatElsewhereText() }

    @Composable
    private fun renderUseNewFlatElsewhereText() {
        Text("Use the new flat elsewhere?")
    }

    /**
     * Shows only the midline ellipsis character, so a button filled with it carries no words.
     */
    val composableLambda29: @Composable RowScope.() -> Unit = { renderEllipsisText() }

    @Composable
    private fun RowScope.renderEllipsisText() {
        Text("⋯")
    }

    /**
     * Private and receiver-less, because renderRenameEllipsisText declares no RowScope.
     */
    private val composableLambda30: @Composable () -> Unit = { renderRenameEllipsisText() }

    @Composable
    private fun renderRenameEllipsisText() {
        Text("Rename…")
    }

    /**
     * renderOrganizeButton and renderOrganizeActionButton print the same "Organize" text but are
     * separate functions, so either one can be changed without affecting the other.
     */
    private val composableLambda31: @Composable RowScope.() -> Unit = { renderOrganizeButton() }

    @Composable
    private fun RowScope.renderOrganizeButton() {
        Text("Organize")
    }

    private val composableLambda32: @Composable RowScope.() -> Unit = { renderOrganizeActionButton() }

    @Composable
    private fun RowScope.renderOrganizeActionButton() {
        Text("Organize")
    }

    /**
     * Wraps renderReviewButton. The review, stack and rename pairs below follow the same pattern
     * of two functions with identical text.
     */
    private val composableLambda33: @Composable RowScope.() -> Unit = { renderReviewButton() }

    @Composable
    private fun RowScope.renderReviewButton() {
        Text("Review")
    }

    @Composable
    private fun RowScope.renderReviewActionButton() {
        Text("Review")
    }

    @Composable
    private fun RowScope.renderStackButton() {
        Text("Stack")
    }

    @Composable
    private fun RowScope.renderStackActionButton() {
        Text("Stack")
    }

    val applyDefaultLambda: @Composable RowScope.() -> Unit = { blinkFirstLabel() }

    /**
     * No receiver, so this text suits a plain label slot rather than a RowScope one.
     */
    @Composable
    private fun renderNewFolderNameText() {
        Text("New folder name")
    }

    @Composable
    private fun RowScope.renderRenameButton() {
        Text("Rename")
    }

    @Composable
    private fun RowScope.renderCancelActionButton() {
        Text("Cancel")
    }

    @Composable
    private fun RowScope.renderRenameActionButton() {
        Text("Rename")
    }

    /**
     * Plain "Close" label, which the public closeButtonLambda forwards to with its RowScope.
     */
    @Composable
    private fun RowScope.renderCloseButton() {
        Text("Close")
    }

    val abandonRemoteJobContent: @Composable RowScope.() -> Unit = { abandonRemoteJobButton() }

    @Composable
    private fun RowScope.renderCancelDialogButton() {
        Text("Cancel")
    }

    // Button labels used by the processing screen's dialogs.
    @Composable
    private fun buildRecalibrateCloseButton(scope: RowScope) {
        // Here and in the build… functions that follow, the RowScope arrives as an ordinary
        // parameter instead of a receiver, and the body does not read it. Callers write f(scope)
        // and still have to supply one.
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
        // Together with the other build… labels, this gives dialogs fixed texts; the labels differ
        // only in their string.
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
        // The trailing ellipsis marks this as one of the labels that opens a further choice, in
        // the same style as "Reshoot flats…", "Queue flats…", "Choose…" and "Review…".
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
        // Takes no scope at all, unlike most of the build… labels around it, which is why
        // cancelDialogContent can wrap it in a receiver-less lambda.
        Text("Unlink")
    }

    @Composable
    private fun buildCalibrateAnywayButton() {
        // Lowercase text in bodySmall, so it reads as a quiet secondary option. blinkDialogContent
        // wraps it in a plain lambda.
        Text(
            "calibrate anyway",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Composable lambdas used for the labels and buttons of the processing screen,
    // and the label functions they call.

    @Composable
    private fun RowScope.removeArchivedSubsLabel() {
        // Coloured with the colour scheme's error role, which sets it apart from the neutral
        // labels. archiveSubsContent wraps it.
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

    /**
     * The lowercase "remove" is emitted exactly as written, with no capitalisation applied.
     */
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

    /**
     * Shared by applyDefaultLambda and buttonLabelSlot, so both show "Blink first", and a change
     * here alters both.
     */
    @Composable
    private fun RowScope.blinkFirstLabel() { Text("Blink first") }

    @Composable
    private fun RowScope.buildWithoutBlinkingLabel() { Text("Build without blinking") }

    @Composable
    private fun RowScope.cancelBlinkLabel() { Text("Cancel") }

    @Composable
    private fun RowScope.dropdownArrowIcon() { Text("▾") }

    /**
     * Receiver-less question text, reached from outside through blinkFlatSubsQuestionText.
     */
    @Composable
    private fun blinkFlatSubsQuestion() { Text("Blink the flat subs first?") }

    @Composable
    private fun blinkInboxLabel() { Text("Blink Inbox") }

    @Composable
    private fun blinkOriginalsLabel() { Text("Blink originals…") }

    private val abandonRemoteJobContent: @Composable RowScope.() -> Unit = { abandonRemoteJobButton() }

    /**
     * Private wrapper around removeThemButtonContent, one of the members listed earlier as used
     * from elsewhere in the object.
     */
    private val removeThemContent: @Composable RowScope.() -> Unit = { removeThemButtonContent() }

    private val dismissContent: @Composable RowScope.() -> Unit = { dismissButton() }

    /**
     * Puts the error-coloured "Remove archived subs" label into a RowScope slot.
     */
    private val archiveSubsContent: @Composable RowScope.() -> Unit = { removeArchivedSubsLabel() }

    private val buildLinkContent: @Composable RowScope.() -> Unit = { buildLinkButton() }

    private val cancelDialogContent: @Composable () -> Unit = { buildUnlinkButton() }

    private val queueFlatsContent: @Composable RowScope.() -> Unit = { buildQueueFlatsButton() }

    private val chooseContent: @Composable RowScope.() -> Unit = { buildChooseButton() }

    private val reviewContent: @Composable RowScope.() -> Unit = { buildReviewButton() }

    /**
     * Shows "Restore" through restoreLabel2.
     */
    private val restoreContent: @Composable RowScope.() -> Unit = { restoreLabel2() }

    /**
     * Receiver-less, matching buildCalibrateAnywayButton, which takes no scope.
     */
    private val blinkDialogContent: @Composable () -> Unit = { buildCalibrateAnywayButton() }

    /**
     * Goes by position rather than name: this emits cancelLabel2's "Cancel".
     */
    private val blinkFirstContent: @Composable RowScope.() -> Unit = { cancelLabel2() }

    /**
     * Emits "Scan for subs".
     */
    private val buildWithoutBlinkingContent: @Composable RowScope.() -> Unit = { scanForSubsLabel() }

    /**
     * Emits "Add folder…".
     */
    private val cancelBlinkContent: @Composable RowScope.() -> Unit = { addFolderLabel() }

    /**
     * Emits the lowercase "remove".
     */
    private val removeContent: @Composable RowScope.() -> Unit = { removeLabel() }

    private val applyDefaultLambda: @Composable RowScope.() -> Unit = { blinkFirstLabel() }

    private val archiveDialogContent: @Composable RowScope.() -> Unit = { buildDialogCancelButton() }

    // Composable slots and label texts for the blink, choose, move-to-library, save, cancel,
    // rename and folder controls on the processing screen.

    // Slots whose content is built by composables declared with the rest of the screen.
    val blinkSlot: @Composable RowScope.() -> Unit = { this.processingCancelButton() }
    /**
     * Each slot is a lambda with an RowScope receiver, so `this` is whatever RowScope instance the caller
     * supplies, and the slot can only be invoked inside that scope.
     */
    val chooseSlot: @Composable RowScope.() -> Unit = { this.cancelButtonSecondContent() }
    /**
     * Shows whatever dismissAllButtonContent emits.
     */
    val cancelSlot: @Composable RowScope.() -> Unit = { this.dismissAllButtonContent() }
    /**
     * Shows the "Abandon remote job…" label, not a dismiss text.
     */
    val dismissSlot: @Composable RowScope.() -> Unit = { this.abandonRemoteJobButton() }
    val collectSlot: @Composable RowScope.() -> Unit = { this.collectButton() }
    val dismissAltSlot: @Composable RowScope.() -> Unit = { this.dismissButtonAlt() }
    /**
     * Shows the plain "Rescan" text from rescanButton.
     */
    val rescanSlot: @Composable RowScope.() -> Unit = { this.rescanButton() }

    /**
     * In this group each slot is paired with a label function by position, and the slot names do
     * not describe the text. blinkLabelSlot shows "Select all", chooseLabelSlot "Select none",
     * cancelLabelSlot "Archive these subs" and dismissLabelSlot "Show script".
     */
    val blinkLabelSlot: @Composable RowScope.() -> Unit = { this.selectAllLabel() }
    val chooseLabelSlot: @Composable RowScope.() -> Unit = { this.selectNoneLabel() }
    val cancelLabelSlot: @Composable RowScope.() -> Unit = { this.archiveTheseSubsLabel() }
    val dismissLabelSlot: @Composable RowScope.() -> Unit = { this.showScriptLabel() }
    /**
     * buttonLabelSlot shows "Blink first", cancelletSlot "Build without blinking" and
     * saveLabelSlot "Cancel".
     */
    val buttonLabelSlot: @Composable RowScope.() -> Unit = { this.blinkFirstLabel() }
    val cancelletSlot: @Composable RowScope.() -> Unit = { this.buildWithoutBlinkingLabel() }
    val saveLabelSlot: @Composable RowScope.() -> Unit = { this.cancelBlinkLabel() }
    /**
     * A one-character down-arrow glyph rendered as text rather than an icon, so it takes the
     * caller's text style and colour.
     */
    val dropdownArrowIconSlot: @Composable RowScope.() -> Unit = { this.dropdownArrowIcon() }

    /**
     * The object-qualified call resolves to the same private function an unqualified call would
     * reach from inside the object.
     */
    val blinkFlatSubsQuestionText: @Composable () -> Unit = { ProcessingScreenComposables.blinkFlatSubsQuestion() }
    val blinkInboxLabelText: @Composable () -> Unit = { ProcessingScreenComposables.blinkInboxLabel() }

    /**
     * Unlike most entries, the Text is written inline in the lambda, with no named function behind
     * it.
     */
    val blinkCalibratedText: @Composable () -> Unit = {
        Text(text = "Blink calibrated…")
    }

    val blinkButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Blink")
    }

    val chooseButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Choose…")
    }

    /**
     * moveToLibraryText and moveToLibraryTopText produce identical output but are separate lambda
     * objects.
     */
    val moveToLibraryText: @Composable RowScope.() -> Unit = {
        Text(text = "▲ Move to library")
    }

    val moveToLibraryTopText: @Composable RowScope.() -> Unit = {
        Text(text = "▲ Move to library")
    }

    /**
     * Receiver-less hint text for a field whose blank value means the setting is left unstated.
     */
    val blankNoteHint: @Composable () -> Unit = {
        Text(text = "leave blank to not state it")
    }

    val saveOrNoteButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }

    val clearAnnotationText: @Composable RowScope.() -> Unit = {
        Text(text = "Clear annotation", color = MaterialTheme.colorScheme.w)
    }

    val cancelButtonText3: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    val renameMenuText: @Composable RowScope.() -> Unit = {
        Text(text = "Rename…")
    }

    val newRigFolderText: @Composable RowScope.() -> Unit = {
        Text(text = "New rig folder…")
    }

    val rescanText: @Composable RowScope.() -> Unit = {
        Text(text = "Rescan")
    }

    /**
     * The rotator-angle tolerance appears only in this text; nothing in this object compares
     * angles.
     */
    val matchFlatsLabelText: @Composable () -> Unit = {
        Text(text = "Match flats on rotator angle (±1°)", style = MaterialTheme.typography.k)
    }

    /**
     * Shows "Make primary"; the "Adopt", "Cancel" and "Folder name" entries below follow the same
     * inline pattern.
     */
    val makePrimaryText: @Composable RowScope.() -> Unit = {
        Text(text = "Make primary")
    }

    val adoptText: @Composable RowScope.() -> Unit = {
        Text(text = "Adopt")
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    val folderNameTitle: @Composable () -> Unit = {
        Text(text = "Folder name")
    }

    // Holds the composable labels and button lambdas of the processing screen.
    private val abandonRemoteJobContent: @Composable (RowScope.() -> Unit) = { abandonRemoteJobButton(this) }
    private val rescanContent: @Composable (RowScope.() -> Unit) = {
        rescanButton(this)
    }
    /**
     * This one takes a LazyItemScope receiver instead of RowScope, so it fits only slots that provide that
     * scope.
     */
    private val selectStatusHintContent: @Composable (LazyItemScope.() -> Unit) = {
        selectStatusHint(this)
    }

    private val removeItemContent: @Composable (RowScope.() -> Unit) = { removeItemButton(this) }
    private val stackContent: @Composable (RowScope.() -> Unit) = { stackButton(this) }
    private val allFilterContent: @Composable (RowScope.() -> Unit) = { allFilterButton(this) }
    private val noneFilterContent: @Composable (RowScope.() -> Unit) = { noneFilterButton(this) }

    private val applyDefaultLambda: @Composable (RowScope.() -> Unit) = { blinkFirstLabel(this) }


    private val adoptLayoutLambda: @Composable (RowScope.() -> Unit) = { chooseLabel(this) }
    private val moveToLibraryContent: @Composable (RowScope.() -> Unit) = { moveToLibraryLabel(this) }
    private val applyReadoutLambda: @Composable (RowScope.() -> Unit) = { moveToLibraryTopLabel(this) }

    private val applyOffsetLambda: @Composable (() -> Unit) = { blankNoteHintLabel() }

    private val applyCompletionLambda: @Composable (RowScope.() -> Unit) = { saveLabel(this) }

    private val applyRejectionLambda: @Composable (RowScope.() -> Unit) = { clearAnnotationLabel(this) }

    private val cancelLabelContent: @Composable (RowScope.() -> Unit) = { cancelLabel3(this) }

    private val cancelLambda: @Composable (RowScope.() -> Unit) = { renameLabel(this) }

    /**
     * These one-line labels take the RowScope as a plain parameter that they do not read, so the
     * call site still needs a scope to pass.
     */
    @Composable private fun adoptLayoutLabel(scope: RowScope) = Text("Adopt managed layout…")
    @Composable private fun notNowLabel(scope: RowScope) = Text("Not now")
    @Composable private fun defaultOffsetLabel() = Text("Default offset")
    /**
     * maxLines = 1 keeps "not stated" on one line, and Text's default overflow clips anything that
     * does not fit.
     */
    @Composable private fun notStatedOffsetLabel() =
        Text("not stated", maxLines = 1)
    @Composable private fun defaultReadoutModeLabel() = Text("Default readout mode")
    @Composable private fun notStatedReadoutLabel() =
        Text("not stated", maxLines = 1)
    /**
     * Several labels read "Apply", each its own function, so the offset, readout, completion and
     * rejection buttons can be relabelled independently.
     */
    @Composable private fun applyReadoutLabel(scope: RowScope) = Text("Apply")
    @Composable private fun highGainModeLabel() = Text("1 = HighGainMode16BIT")
    @Composable private fun applyOffsetLabel(scope: RowScope) = Text("Apply")
    /**
     * The status labels "Completed" and "rejected" are also held to one line, in the same way as
     * the not-stated labels.
     */
    @Composable private fun completedLabel() = Text("Completed", maxLines = 1)
    @Composable private fun applyCompletionLabel(scope: RowScope) = Text("Apply")
    @Composable private fun rejectedLabel() = Text("rejected", maxLines = 1)
    @Composable private fun applyRejectionLabel(scope: RowScope) = Text("Apply")
    @Composable private fun restoreLabel(scope: RowScope) = Text("Restore")
    @Composable private fun cancelLabel(scope: RowScope) = Text("Cancel")
    /**
     * The only label here that combines applying with stacking, as opposed to the plain "Apply"
     * labels above.
     */
    @Composable private fun applyAndStackLabel(scope: RowScope) = Text("Apply and stack")
    @Composable private fun cancelStackLabel(scope: RowScope) = Text("Cancel")
    @Composable private fun continueLabel(scope: RowScope) = Text("Continue")

    /** Text labels shown in the buttons and fields of the processing screen. */
    val CloseLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    /**
     * Several "Cancel" lambdas follow, each a distinct instance with identical output, so the slot
     * each one fills can be swapped on its own.
     */
    val CancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val SecondCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val MeasureLabel: @Composable RowScope.() -> Unit = {
        Text("Measure")
    }

    val MeasureCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val StackLabel: @Composable RowScope.() -> Unit = {
        Text("Stack")
    }

    val StackCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val DestinationFolderLabel: @Composable () -> Unit = {
        Text("Destination folder")
    }

    val BrowseLabel: @Composable RowScope.() -> Unit = {
        Text("Browse\u2026")
    }

    val ResetStackingLabel: @Composable RowScope.() -> Unit = {
        Text("Reset stacking to defaults")
    }

    /**
     * Ends in the same escaped ellipsis as the browse labels.
     */
    val CopySettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Copy settings from\u2026")
    }

    val ResetToWbppDefaultsLabel: @Composable RowScope.() -> Unit = {
        Text("Reset to WBPP defaults")
    }

    val ResetImageCalibrationLabel: @Composable RowScope.() -> Unit = {
        Text("Reset image calibration to defaults")
    }

    /**
     * Same text and escape as BrowseLabel, kept as a second instance.
     */
    val SecondBrowseLabel: @Composable RowScope.() -> Unit = {
        Text("Browse\u2026")
    }

    val ClearLabel: @Composable RowScope.() -> Unit = {
        Text("Clear")
    }

    /**
     * Shows "All", while the private selectAllLabel function shows "Select all". The two are not
     * interchangeable if the exact wording matters.
     */
    val SelectAllLabel: @Composable RowScope.() -> Unit = {
        Text("All")
    }

    /**
     * Shows "None", mirroring SelectAllLabel.
     */
    val SelectNoneLabel: @Composable RowScope.() -> Unit = {
        Text("None")
    }

    val SelectionCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    // Labels kept from the decompiled copy (001_com ProcessingScreenLambdas), which only it had.
    @Composable
    private fun activeProjectsHeader() {
        // The Modifier is passed positionally as Text's second parameter and adds 4 dp of
        // horizontal padding. labelSmall in the secondary colour styles it as a section header.
        Text(
            "Active projects",
            Modifier.padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    @Composable
    private fun browseFileText() { Text("Browse for a file…") }

    /**
     * clearOverrideText and clearBackToRulesText differ only in the word "override", so pick by
     * the exact wording the control needs.
     */
    @Composable
    private fun clearOverrideText() { Text("Clear override (back to the rules)") }

    @Composable
    private fun clearBackToRulesText() { Text("Clear (back to the rules)") }

    @Composable
    private fun noMasterKnownText() {
        // Set in bodySmall, the smaller style this object uses for hints and status notes.
        Text("no master bias or dark-flat known in this rig", style = MaterialTheme.typography.bodySmall)
    }
}
