package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.b.g.c_2
import androidx.compose.runtime.Composable

// Composable lambdas kept as singletons, with the properties that expose them.
object ProcessingScreenComposables {
    /**
     * Each lambda is created once, when the object is initialized, and every later read returns
     * that same instance. A slot argument that is the same reference on every recomposition
     * compares equal, so Compose can skip work for it. Building a fresh lambda at each call site
     * would give a new instance each time.
     */
    private val abandonRemoteJobButtonLambda: @Composable `as`.() -> Unit = { abandonRemoteJobButton() }

    /**
     * Every entry keeps the same pattern: a private val built once and a getter that returns it. A
     * new entry that builds its lambda inside the getter would produce a new instance on each
     * read.
     */
    private val collectButtonLambda: @Composable `as`.() -> Unit = { collectButton() }

    private val dismissButtonAltLambda: @Composable `as`.() -> Unit = { dismissButtonAlt() }

    private val removeBadgeButtonLambda: @Composable `as`.() -> Unit = { removeBadgeButton() }

    private val rescanButtonLambda: @Composable `as`.() -> Unit = { rescanButton() }

    private val selectAllLabelLambda: @Composable `as`.() -> Unit = { selectAllLabel() }

    private val selectNoneLabelLambda: @Composable `as`.() -> Unit = { selectNoneLabel() }

    private val archiveTheseSubsLabelLambda: @Composable `as`.() -> Unit = { archiveTheseSubsLabel() }

    private val showScriptLabelLambda: @Composable `as`.() -> Unit = { showScriptLabel() }

    private val blinkFirstLabelLambda: @Composable `as`.() -> Unit = { blinkFirstLabel() }

    private val buildWithoutBlinkingLabelLambda: @Composable `as`.() -> Unit = { buildWithoutBlinkingLabel() }

    private val cancelBlinkLabelLambda: @Composable `as`.() -> Unit = { cancelBlinkLabel() }

    private val blinkFlatSubsQuestionLambda: @Composable () -> Unit = { blinkFlatSubsQuestion() }

    private val dropdownArrowIconLambda: @Composable `as`.() -> Unit = { dropdownArrowIcon() }

    private val blinkInboxLabelLambda: @Composable () -> Unit = { blinkInboxLabel() }

    private val blinkOriginalsLabelLambda: @Composable () -> Unit = { blinkOriginalsLabel() }

    private val calibratedBlinkLabelLambda: @Composable () -> Unit = { calibratedBlinkLabel() }

    private val blinkLabelLambda: @Composable `as`.() -> Unit = { blinkLabel() }

    private val chooseLabelLambda: @Composable `as`.() -> Unit = { chooseLabel() }

    private val moveToLibraryLabelLambda: @Composable `as`.() -> Unit = { moveToLibraryLabel() }

    private val moveToLibraryTopLabelLambda: @Composable `as`.() -> Unit = { moveToLibraryTopLabel() }

    private val blankNoteHintLabelLambda: @Composable () -> Unit = { blankNoteHintLabel() }

    private val saveLabelLambda: @Composable `as`.() -> Unit = { saveLabel() }

    private val clearAnnotationLabelLambda: @Composable `as`.() -> Unit = { clearAnnotationLabel() }

    private val cancelLabel3Lambda: @Composable `as`.() -> Unit = { cancelLabel3() }

    private val renameLabelLambda: @Composable `as`.() -> Unit = { renameLabel() }

    private val newRigFolderLabelLambda: @Composable `as`.() -> Unit = { newRigFolderLabel() }

    private val rescanLabelLambda: @Composable `as`.() -> Unit = { rescanLabel() }

    private val matchFlatsLabelLambda: @Composable () -> Unit = { matchFlatsLabel() }

    private val makePrimaryLabelLambda: @Composable `as`.() -> Unit = { makePrimaryLabel() }

    private val adoptLabelLambda: @Composable `as`.() -> Unit = { adoptLabel() }

    private val cancelButtonLabelLambda: @Composable `as`.() -> Unit = { cancelButtonLabel() }

    private val folderNameLabelLambda: @Composable () -> Unit = { folderNameLabel() }

    private val adoptLayoutLabelLambda: @Composable `as`.() -> Unit = { adoptLayoutLabel() }

    private val notNowLabelLambda: @Composable `as`.() -> Unit = { notNowLabel() }

    private val defaultOffsetLabelLambda: @Composable () -> Unit = { defaultOffsetLabel() }

    private val notStatedOffsetLabelLambda: @Composable () -> Unit = { notStatedOffsetLabel() }

    private val defaultReadoutModeLabelLambda: @Composable () -> Unit = { defaultReadoutModeLabel() }

    private val notStatedReadoutLabelLambda: @Composable () -> Unit = { notStatedReadoutLabel() }

    private val applyReadoutLabelLambda: @Composable `as`.() -> Unit = { applyReadoutLabel() }

    private val highGainModeLabelLambda: @Composable () -> Unit = { highGainModeLabel() }

    private val applyOffsetLabelLambda: @Composable `as`.() -> Unit = { applyOffsetLabel() }

    private val completedLabelLambda: @Composable () -> Unit = { completedLabel() }

    private val applyCompletionLabelLambda: @Composable `as`.() -> Unit = { applyCompletionLabel() }

    private val rejectedLabelLambda: @Composable () -> Unit = { rejectedLabel() }

    private val applyRejectionLabelLambda: @Composable `as`.() -> Unit = { applyRejectionLabel() }

    private val restoreLabelLambda: @Composable `as`.() -> Unit = { restoreLabel() }

    private val cancelLabelLambda: @Composable `as`.() -> Unit = { cancelLabel() }

    private val applyAndStackLabelLambda: @Composable `as`.() -> Unit = { applyAndStackLabel() }

    private val cancelStackLabelLambda: @Composable `as`.() -> Unit = { cancelStackLabel() }

    private val continueLabelLambda: @Composable `as`.() -> Unit = { continueLabel() }

    private val renderCloseButton2Lambda: @Composable `as`.() -> Unit = { renderCloseButton2() }

    private val renderProcessingCancelButtonLambda: @Composable `as`.() -> Unit = { renderProcessingCancelButton() }

    private val renderSecondCancelButtonLambda: @Composable `as`.() -> Unit = { renderSecondCancelButton() }

    private val renderMeasureButtonLambda: @Composable `as`.() -> Unit = { renderMeasureButton() }

    private val renderThirdCancelButtonLambda: @Composable `as`.() -> Unit = { renderThirdCancelButton() }

    private val renderStackButton2Lambda: @Composable `as`.() -> Unit = { renderStackButton2() }

    private val renderFourthCancelButtonLambda: @Composable `as`.() -> Unit = { renderFourthCancelButton() }

    private val renderDestinationFolderLabelLambda: @Composable () -> Unit = { renderDestinationFolderLabel() }

    private val renderBrowseButtonLambda: @Composable `as`.() -> Unit = { renderBrowseButton() }

    private val renderResetStackingButtonLambda: @Composable `as`.() -> Unit = { renderResetStackingButton() }

    private val renderCopySettingsButtonLambda: @Composable `as`.() -> Unit = { renderCopySettingsButton() }

    private val renderResetWbppButtonLambda: @Composable `as`.() -> Unit = { renderResetWbppButton() }

    private val renderResetCalibrationButtonLambda: @Composable `as`.() -> Unit = { renderResetCalibrationButton() }

    private val renderSecondBrowseButtonLambda: @Composable `as`.() -> Unit = { renderSecondBrowseButton() }

    private val renderClearButtonLambda: @Composable `as`.() -> Unit = { renderClearButton() }

    private val renderAllButtonLambda: @Composable `as`.() -> Unit = { renderAllButton() }

    private val renderNoneButtonLambda: @Composable `as`.() -> Unit = { renderNoneButton() }

    private val renderFifthCancelButtonLambda: @Composable `as`.() -> Unit = { renderFifthCancelButton() }

    /**
     * These are getter-only properties with no backing field, so each read fetches the stored
     * lambda when it is called rather than during object initialization. The getters therefore
     * work even if the lambdas they return are declared later in the file. A property written as
     * `= x` would copy the field during initialization and could capture null.
     */
    val blinkSlotContent: @Composable `as`.() -> Unit get() = blinkSlot

    val chooseSlotContent: @Composable `as`.() -> Unit get() = chooseSlot

    val composableLambda03Content: @Composable `as`.() -> Unit get() = composableLambda03

    val composableLambda04Content: @Composable `as`.() -> Unit get() = composableLambda04

    val composableLambda05Content: @Composable `as`.() -> Unit get() = composableLambda05

    val composableLambda06Content: @Composable `as`.() -> Unit get() = composableLambda06

    val composableLambda07Content: @Composable `as`.() -> Unit get() = composableLambda07

    val composableLambda08Content: @Composable `as`.() -> Unit get() = composableLambda08

    /**
     * The public properties expose the private lambdas without allowing reassignment. Callers get
     * the shared instance itself, not a new lambda wrapping the call, so the equal-reference
     * behaviour holds across call sites.
     */
    val abandonRemoteJobButtonContent: @Composable `as`.() -> Unit get() = abandonRemoteJobButtonLambda

    val collectButtonContent: @Composable `as`.() -> Unit get() = collectButtonLambda

    val dismissButtonAltContent: @Composable `as`.() -> Unit get() = dismissButtonAltLambda

    val removeBadgeButtonContent: @Composable `as`.() -> Unit get() = removeBadgeButtonLambda

    val rescanButtonContent: @Composable `as`.() -> Unit get() = rescanButtonLambda

    /**
     * This one's receiver is c_2 rather than `as`, so it only fits a slot whose content lambda
     * takes a c_2 receiver. Giving it the `as` type would not compile.
     */
    val composableLambda14Content: @Composable c_2.() -> Unit get() = composableLambda14

    val composableLambda15Content: @Composable `as`.() -> Unit get() = composableLambda15

    val composableLambda16Content: @Composable `as`.() -> Unit get() = composableLambda16

    val composableLambda17Content: @Composable `as`.() -> Unit get() = composableLambda17

    val allFilterButtonContent: @Composable `as`.() -> Unit get() = allFilterButton

    val composableLambda19Content: @Composable `as`.() -> Unit get() = composableLambda19

    val composableLambda20Content: @Composable `as`.() -> Unit get() = composableLambda20

    val composableLambda21Content: @Composable `as`.() -> Unit get() = composableLambda21

    /**
     * Like the other receiver-less entries, this cannot be passed to the `as`-receiver slots that
     * most of these properties serve.
     */
    val composableLambda22Content: @Composable () -> Unit get() = composableLambda22

    val composableLambda23Content: @Composable `as`.() -> Unit get() = composableLambda23

    val composableLambda24Content: @Composable `as`.() -> Unit get() = composableLambda24

    val cancelSlotContent: @Composable `as`.() -> Unit get() = cancelContent

    val composableLambda26Content: @Composable `as`.() -> Unit get() = composableLambda26

    val composableLambda27Content: @Composable `as`.() -> Unit get() = composableLambda27
}
