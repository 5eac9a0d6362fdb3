package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/**
 * Composable lambda instances created once per process, so every recomposition
 * receives the same instance.
 */
object ProcessingScreenLambdas {
    /**
     * The object initializes every field below in declaration order on first access. If any
     * initializer throws, including a failing cast, the whole object fails to initialize and none
     * of these fields can be used. Each cast checks only the raw Function3 or Function2 interface
     * at runtime. The type arguments are unchecked, so a wrong argument type would surface only
     * when the lambda is invoked. No two entries in this object pass the same integer, and every
     * entry passes false as the second argument.
     */
    private var cancelButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -857265653,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Every forwarding lambda passes scope, composer and changed through unchanged and in the same
     * order. A rewrite that drops or replaces changed would stop passing the caller's value to the
     * target.
     */
    private var cancelButtonAltLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -852302375,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelButtonAlt(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var dismissAllButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        2020775701,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> dismissAllButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This forwards to cancelButtonThird, which is distinct from cancelButton, cancelButtonAlt and
     * the cancel...Button entries further down.
     */
    private var cancelButtonThirdLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1780746537,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelButtonThird(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var dismissButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -104105860,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> dismissButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var openFolderButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1736371199,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> openFolderButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var removeThemButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1382072170,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> removeThemButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This forwards to dismissButtonAlt. dismissButtonThird is reached through
     * blinkOriginalsContent, not through a dismiss-named field.
     */
    private var dismissButtonAltLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        2142794958,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> dismissButtonAlt(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This forwards to abandonRemoteJobButton. abandonJobSlot forwards to buildWithoutBlinkingText
     * instead.
     */
    private var abandonRemoteJobButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1040648180,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> abandonRemoteJobButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Despite the field name, this forwards to collectButton, not to any blink inbox content.
     */
    private var blinkInboxContent: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1985062514,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> collectButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Despite the field name, this forwards to dismissButtonThird.
     */
    private var blinkOriginalsContent: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1013654149,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> dismissButtonThird(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Despite the field name, this forwards to removeItemLabel.
     */
    private var blinkCalibratedContent: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1970422094,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> removeItemLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var rescanLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1984107964,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> rescanLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This is the only Function3 here whose scope is androidx.compose.b.g.c rather than `as`. It
     * can be handed only to a slot that supplies that receiver type. Swapping it with one of the
     * `as` entries would fail to compile.
     */
    private var statusHintLabelLambda: Function3<androidx.compose.b.g.c, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1987753919,
        false,
        { scope: androidx.compose.b.g.c, composer: androidx.compose.d.n, changed: Int -> statusHintLabel(scope, composer, changed) }
    ) as Function3<androidx.compose.b.g.c, androidx.compose.d.n, Int, Unit>

    private var removeAllLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        528590974,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> removeAllLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * stackLabel, stackSecondLabel, stackLabelThird and stackLabelFourth are four separate
     * targets, each with its own entry. stackAllActiveLabel is reached through GainModeSlot.
     */
    private var stackLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -2124816286,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> stackLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var stackSecondLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -652420627,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> stackSecondLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope and forwards composer and changed to activeProjectsHeader, whatever the
     * field name suggests. It fits only a slot typed as Function2.
     */
    private var DefaultLabelContent: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        824580054,
        false,
        { composer: androidx.compose.d.n, changed: Int -> activeProjectsHeader(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Despite the slot name, this forwards to startLabel.
     */
    private var FolderNameSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -152067084,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> startLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Despite the slot name, this forwards to cancelLabelAlt.
     */
    private var OffsetSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -334508795,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelLabelAlt(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope and forwards to stackAllActiveLabel. Nothing about gain mode is involved
     * in the call itself.
     */
    private var GainModeSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        979835744,
        false,
        { composer: androidx.compose.d.n, changed: Int -> stackAllActiveLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Despite the slot name, this forwards to ellipsisLabel.
     */
    private var StatusSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1771258827,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> ellipsisLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope and forwards to renameLabel, unlike renameLabelSecondLambda, which
     * forwards to renameLabelSecond.
     */
    private var RejectedSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -2026531221,
        false,
        { composer: androidx.compose.d.n, changed: Int -> renameLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * organizeLabel and organizeLabelSecond are separate targets. organizeByPanelButton has its
     * own entry below.
     */
    private var organizeLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -2116301776,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> organizeLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var organizeLabelSecondLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1849273797,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> organizeLabelSecond(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * reviewLabel and reviewLabelSecond are separate targets, each with its own entry.
     */
    private var reviewLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1199514104,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> reviewLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var reviewLabelSecondLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1813319091,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> reviewLabelSecond(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var stackLabelThirdLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1888640822,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> stackLabelThird(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var stackLabelFourthLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1124192373,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> stackLabelFourth(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope. It fits only a Function2 slot, so it cannot stand in for the Function3
     * entries that take an `as` receiver.
     */
    private var renameLabelSecondLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -456733259,
        false,
        { composer: androidx.compose.d.n, changed: Int -> renameLabelSecond(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    private var renameMenuButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -21115982,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> renameMenuButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var cancelMenuButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1578079653,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelMenuButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var renameConfirmButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        342337783,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> renameConfirmButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var closeFolderButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1007505600,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> closeFolderButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var cancelDialogButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        411985657,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelDialogButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var closeRecalibrateButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1320243252,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> closeRecalibrateButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var organizeByPanelButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1749714723,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> organizeByPanelButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var closeDialogButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -453733763,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> closeDialogButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var moveAnywayButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1043598410,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> moveAnywayButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var cancelMoveButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        181410911,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelMoveButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var mergeButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -948636573,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> mergeButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var closeMergeButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -2033976724,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> closeMergeButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var cancelMergeButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        450317029,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelMergeButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var closeLinkButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -608613716,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> closeLinkButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var cancelLinkButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1179582427,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelLinkButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var linkButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        497441091,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> linkButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope and forwards composer and changed to unlinkButton. linkButtonLambda, by
     * contrast, takes an `as` receiver, so the two cannot be swapped.
     */
    private var unlinkButtonLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -103466144,
        false,
        { composer: androidx.compose.d.n, changed: Int -> unlinkButton(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope and forwards to calibrateAnywayButton. moveAnywayButtonLambda, by
     * contrast, takes an `as` receiver.
     */
    private var calibrateAnywayButtonLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1576847336,
        false,
        { composer: androidx.compose.d.n, changed: Int -> calibrateAnywayButton(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    private var queueFlatsTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1809878586,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> queueFlatsText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * The target here is chooseText. ApplyGainSlot forwards to chooseLabel, so picking by name
     * alone would select the wrong one.
     */
    private var chooseComposable: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        172281880,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> chooseText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope and forwards to browseFileText.
     */
    private var browseFileComposable: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        319880398,
        false,
        { composer: androidx.compose.d.n, changed: Int -> browseFileText(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope and forwards to clearOverrideText.
     */
    private var clearOverrideComposable: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1399855968,
        false,
        { composer: androidx.compose.d.n, changed: Int -> clearOverrideText(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * removeSubsText and removeArchivedSubsText are separate targets. archiveSubsTextLambda
     * forwards to archiveSubsText.
     */
    private var removeSubsTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1071059779,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> removeSubsText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var removeArchivedSubsTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -14147923,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> removeArchivedSubsText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var restoreTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        552147763,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> restoreText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var cancelTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        910143179,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var scanForSubsTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -778049978,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> scanForSubsText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var addFolderTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -966556497,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> addFolderText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Despite the field name, this forwards to removeText, not to a cancel button.
     */
    private var cancelButtonSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1373661351,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> removeText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Despite the field name, this forwards to selectAllText. The matching "none" entry is
     * selectNoneTextLambda.
     */
    private var collectSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -362746973,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> selectAllText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var selectNoneTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1631585716,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> selectNoneText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var archiveSubsTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1031831994,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> archiveSubsText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var showScriptTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -693129870,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> showScriptText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This forwards to blinkFirstText. The other blink-named fields forward to unrelated targets,
     * as noted on each.
     */
    private var blinkFirstTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1067765480,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> blinkFirstText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Despite the field name, this forwards to buildWithoutBlinkingText.
     */
    private var abandonJobSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        49177553,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> buildWithoutBlinkingText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Despite the field name, this forwards to cancelBlinkDialogText.
     */
    private var collectNowSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -712669958,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelBlinkDialogText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope and forwards to blinkFlatSubsQuestionText.
     */
    private var blinkFlatSubsQuestionTextLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        691050545,
        false,
        { composer: androidx.compose.d.n, changed: Int -> blinkFlatSubsQuestionText(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * This forwards to dropdownArrowLabel, with an `as` receiver.
     */
    private var dropdownArrowLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1415763983,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> dropdownArrowLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope and forwards to blinkInboxLabel. It is a different target from
     * blinkInboxContent, which forwards to collectButton.
     */
    private var ProcessingCancelSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1561002483,
        false,
        { composer: androidx.compose.d.n, changed: Int -> blinkInboxLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope and forwards to blinkOriginalsLabel. It is a different target from
     * blinkOriginalsContent, which forwards to dismissButtonThird.
     */
    private var AdoptLayoutSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1477853604,
        false,
        { composer: androidx.compose.d.n, changed: Int -> blinkOriginalsLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope and forwards to blinkCalibratedLabel. It is a different target from
     * blinkCalibratedContent, which forwards to removeItemLabel.
     */
    private var NotNowSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -704811653,
        false,
        { composer: androidx.compose.d.n, changed: Int -> blinkCalibratedLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Despite the slot name, this forwards to blinkLabel.
     */
    private var ApplySlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1862595628,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> blinkLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Despite the slot name, this forwards to chooseLabel. chooseComposable forwards to chooseText
     * instead, so the two are not interchangeable.
     */
    private var ApplyGainSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1707467872,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> chooseLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope and forwards to noMasterBiasLabel.
     */
    private var ApplyStatusSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        160475581,
        false,
        { composer: androidx.compose.d.n, changed: Int -> noMasterBiasLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope and forwards to clearBackToRulesLabel.
     */
    private var ApplyOptionSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        220814822,
        false,
        { composer: androidx.compose.d.n, changed: Int -> clearBackToRulesLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Despite the slot name, this forwards to moveToLibraryUpLabel.
     */
    private var RestoreSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1624935728,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> moveToLibraryUpLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Despite the slot name, this forwards to moveToLibraryLabel. It is a separate target from
     * RestoreSlot, which forwards to moveToLibraryUpLabel.
     */
    private var CancelDialogSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1237080711,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> moveToLibraryLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This takes no scope and forwards to leaveBlankHintLabel.
     */
    private var ApplyAndStackSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1989341466,
        false,
        { composer: androidx.compose.d.n, changed: Int -> leaveBlankHintLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Despite the slot name, this forwards to saveLabel.
     */
    private var CancelConfirmSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1506850806,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> saveLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This forwards to clearAnnotationLabel. clearBackToRulesLabel is reached through
     * ApplyOptionSlot and takes no scope.
     */
    private var clearAnnotationLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1530926601,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> clearAnnotationLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Despite the field name, this forwards to cancelLabel. The other close entries forward to
     * functions named close...Button.
     */
    private var closeButtonContent: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1521762588,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

}
