/*
 * Builds long-lived function objects for the fixed button and label texts of a screen, together
 * with the bodies those objects call. Most fields pass a leading integer, false and a content
 * function to g.a or composableLambdaInstance. That integer is usually the one the matching body
 * passes to its trace-start call, so a field and its body can be matched by number. Each body
 * shown here runs in the same order: record a location string on the composer, decide from the
 * changed bits whether to run, open a trace if tracing is on, emit one text, close the trace, or
 * else take the skip branch. All instances are built once during object initialization, and
 * callers read them back directly or through plain getters; renderCollectButton is the one body
 * here whose text depends on app state.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.b.f.ag
import androidx.compose.b.g.c
import androidx.compose.d.d.g
import androidx.compose.d.n
import androidx.compose.d.q
import androidx.compose.e.r
import androidx.compose.e.w.ac
import androidx.compose.e.x.h
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.G
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.aK
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.taldarix.nightfront.ui.CollectionState
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/**
 * A Kotlin object, so its property initializers and its init block run once, on first access, in
 * the order they appear in the text. Every later read returns those same instances. Many fields
 * are declared var, but no line in this object assigns any of them a second time.
 */
object ProcessingScreenLambdas {
    /**
     * Composable lambda instances created once per process, so every recomposition
     * receives the same instance.
     */
    private var cancelButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -857265653,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Passes -852302375, false and a lambda forwarding all three arguments to cancelButtonAlt into
     * g.a, then casts the result. renderCancelButtonAlt traces the same integer and emits Cancel.
     */
    private var cancelButtonAltLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -852302375,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelButtonAlt(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to dismissAllButton under 2020775701. The body that traces that integer,
     * renderDismissAllButton, emits Dismiss all and passes a style value rather than null.
     */
    private var dismissAllButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        2020775701,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> dismissAllButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * The cast to Function3 is checked at run time only against the erased function interface. A
     * g.a result of another arity would therefore throw ClassCastException while the object
     * initializes, not later when the field is read. Forwards to cancelButtonThird under
     * -1780746537.
     */
    private var cancelButtonThirdLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1780746537,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelButtonThird(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to dismissButton. -104105860 is the integer renderDismissButton traces before
     * emitting Dismiss with a style from G.a.b(composer, 6).l().
     */
    private var dismissButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -104105860,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> dismissButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to openFolderButton under -1736371199, the integer renderOpenFolderButton traces
     * when it emits Open folder.
     */
    private var openFolderButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1736371199,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> openFolderButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to removeThemButton. renderRemoveThemButton traces 1382072170 and emits Remove
     * them.
     */
    private var removeThemButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1382072170,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> removeThemButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to dismissButtonAlt under 2142794958. renderDismissButtonAlt traces that integer
     * and emits Dismiss with null in the style position, unlike renderDismissButton.
     */
    private var dismissButtonAltLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        2142794958,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> dismissButtonAlt(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    private var abandonRemoteJobButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1040648180,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> abandonRemoteJobButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * The lambda forwards to collectButton, whatever the field name suggests. -1985062514 is
     * traced by renderCollectButton, whose text switches on CollectionState.isCollecting.
     */
    private var blinkInboxContent: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1985062514,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> collectButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to dismissButtonThird under 1013654149, the integer renderDismissButtonThird traces
     * when it emits Dismiss.
     */
    private var blinkOriginalsContent: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1013654149,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> dismissButtonThird(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to removeItemLabel, a body defined in this object. Under 1970422094 it emits
     * Remove… with a style from G.a.b(composer, 6).l().
     */
    private var blinkCalibratedContent: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1970422094,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> removeItemLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to rescanLabel under 1984107964. The body that traces that integer is rescanLabel2,
     * which emits Rescan.
     */
    private var rescanLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1984107964,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> rescanLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * The first lambda parameter here is typed androidx.compose.b.g.c rather than as. This
     * instance can therefore only be invoked where that receiver type is supplied. It forwards to
     * statusHintLabel, which accepts the same type.
     */
    private var statusHintLabelLambda: Function3<androidx.compose.b.g.c, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1987753919,
        false,
        { scope: androidx.compose.b.g.c, composer: androidx.compose.d.n, changed: Int -> statusHintLabel(scope, composer, changed) }
    ) as Function3<androidx.compose.b.g.c, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to removeAllLabel, which emits Remove… without a style under 528590974. The same
     * integer and target appear again in composableLambda15 and removeAllContent.
     */
    private var removeAllLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        528590974,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> removeAllLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to stackLabel. The stackLabel body that traces -2124816286 emits Stack.
     */
    private var stackLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -2124816286,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> stackLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to stackSecondLabel, which traces -652420627 and emits the same Stack text. The two
     * bodies differ only in the traced integer.
     */
    private var stackSecondLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -652420627,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> stackSecondLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 with no scope argument. The lambda forwards only composer and changed to
     * activeProjectsHeader, whose run test therefore masks changed with 3 instead of 0x11.
     */
    private var DefaultLabelContent: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        824580054,
        false,
        { composer: androidx.compose.d.n, changed: Int -> activeProjectsHeader(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to startLabel, which emits Start under -152067084.
     */
    private var FolderNameSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -152067084,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> startLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to cancelLabelAlt under -334508795. The body that traces that integer is
     * cancelLabel2, which emits Cancel.
     */
    private var OffsetSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -334508795,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelLabelAlt(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 forwarding to stackAllActiveLabel, which emits Stack all active projects under
     * 979835744.
     */
    private var GainModeSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        979835744,
        false,
        { composer: androidx.compose.d.n, changed: Int -> stackAllActiveLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to ellipsisLabel, which emits the single character ⋯ under -1771258827.
     */
    private var StatusSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1771258827,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> ellipsisLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 forwarding to renameLabel(composer, changed). The two-argument renameLabel
     * traces -2026531221 and emits Rename….
     */
    private var RejectedSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -2026531221,
        false,
        { composer: androidx.compose.d.n, changed: Int -> renameLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to organizeLabel, which emits Organize under -2116301776.
     */
    private var organizeLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -2116301776,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> organizeLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to organizeLabelSecond. It emits the same Organize text as organizeLabel but traces
     * 1849273797.
     */
    private var organizeLabelSecondLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1849273797,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> organizeLabelSecond(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to reviewLabel, which traces 1199514104.
     */
    private var reviewLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1199514104,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> reviewLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to reviewLabelSecond, a second body with the same text, traced as -1813319091.
     */
    private var reviewLabelSecondLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1813319091,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> reviewLabelSecond(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to stackLabelThird, which emits Stack and traces 1888640822.
     */
    private var stackLabelThirdLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1888640822,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> stackLabelThird(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to stackLabelFourth, which emits Stack and traces -1124192373.
     */
    private var stackLabelFourthLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1124192373,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> stackLabelFourth(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 forwarding to renameLabelSecond under -456733259. The body that traces that
     * integer is newFolderNameText, which emits New folder name.
     */
    private var renameLabelSecondLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -456733259,
        false,
        { composer: androidx.compose.d.n, changed: Int -> renameLabelSecond(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to renameMenuButton under -21115982, the integer renameText traces when it emits
     * Rename.
     */
    private var renameMenuButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -21115982,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> renameMenuButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to cancelMenuButton under -1578079653. The cancelText overload that takes an as
     * scope traces this integer and emits Cancel.
     */
    private var cancelMenuButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1578079653,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelMenuButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to renameConfirmButton. renameConfirmText traces 342337783 and emits Rename.
     */
    private var renameConfirmButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        342337783,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> renameConfirmButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to closeFolderButton. 1007505600 is traced by closeText, which emits Close.
     */
    private var closeFolderButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1007505600,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> closeFolderButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to cancelDialogButton under 411985657, the integer cancelConfirmText traces.
     */
    private var cancelDialogButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        411985657,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelDialogButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to closeRecalibrateButton. closeRecalibrateText traces 1320243252 and emits a Close
     * label that contains an em dash.
     */
    private var closeRecalibrateButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1320243252,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> closeRecalibrateButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to organizeByPanelButton under -1749714723, which organizeByPanelText traces when
     * emitting Organize by panel.
     */
    private var organizeByPanelButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1749714723,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> organizeByPanelButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to closeDialogButton. The integer -453733763 is traced by closeOrganizeText, which
     * emits Close.
     */
    private var closeDialogButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -453733763,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> closeDialogButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to moveAnywayButton. moveAnywayText traces -1043598410 and emits Move anyway.
     */
    private var moveAnywayButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1043598410,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> moveAnywayButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to cancelMoveButton under 181410911, which cancelMoveText traces.
     */
    private var cancelMoveButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        181410911,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelMoveButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to mergeButton. mergeText traces -948636573 and emits Merge, and mergeComposable
     * passes the same integer to composableLambdaInstance.
     */
    private var mergeButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -948636573,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> mergeButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to closeMergeButton under -2033976724, which closeMergeText traces.
     * closeMergeComposable reuses the integer.
     */
    private var closeMergeButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -2033976724,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> closeMergeButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to cancelMergeButton under 450317029, which cancelMergeText traces.
     * reviewComposable also calls cancelMergeButton with this integer.
     */
    private var cancelMergeButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        450317029,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelMergeButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to closeLinkButton. -608613716 is traced by closeDialogText, which emits Close.
     */
    private var closeLinkButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -608613716,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> closeLinkButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to cancelLinkButton. -1179582427 is traced by cancelDialogText, which emits Cancel.
     */
    private var cancelLinkButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1179582427,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelLinkButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to linkButton. linkText traces 497441091 and emits Link….
     */
    private var linkButtonLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        497441091,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> linkButton(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 forwarding to unlinkButton. unlinkText traces -103466144 and tests changed with
     * mask 3.
     */
    private var unlinkButtonLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -103466144,
        false,
        { composer: androidx.compose.d.n, changed: Int -> unlinkButton(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 forwarding to calibrateAnywayButton. calibrateAnywayText traces 1576847336 and
     * is a two-parameter body that fills the style position.
     */
    private var calibrateAnywayButtonLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1576847336,
        false,
        { composer: androidx.compose.d.n, changed: Int -> calibrateAnywayButton(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to queueFlatsText, one of the bodies written with the Compose runtime's named calls
     * (sourceInformation, shouldExecute, Text) rather than the short ones.
     */
    private var queueFlatsTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1809878586,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> queueFlatsText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to chooseText, which traces 172281880 and draws Choose… with Text.
     */
    private var chooseComposable: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        172281880,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> chooseText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 forwarding to browseFileText, which tests changed with mask 3 and draws Browse
     * for a file….
     */
    private var browseFileComposable: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        319880398,
        false,
        { composer: androidx.compose.d.n, changed: Int -> browseFileText(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 forwarding to clearOverrideText, which draws Clear override (back to the rules)
     * under -1399855968.
     */
    private var clearOverrideComposable: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1399855968,
        false,
        { composer: androidx.compose.d.n, changed: Int -> clearOverrideText(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to removeSubsText under -1071059779. The body that traces that integer is
     * reviewText, which draws Review….
     */
    private var removeSubsTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1071059779,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> removeSubsText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to removeArchivedSubsText, which colours its text with
     * MaterialTheme.colorScheme.error.
     */
    private var removeArchivedSubsTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -14147923,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> removeArchivedSubsText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to restoreText under 552147763, the integer that body traces before drawing
     * Restore.
     */
    private var restoreTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        552147763,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> restoreText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to cancelText with an as scope. The overload that traces 910143179 is the one
     * taking RowScope; Kotlin fixes which overload this call binds to from the argument types at
     * compile time.
     */
    private var cancelTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        910143179,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to scanForSubsText, which draws Scan for subs under -778049978.
     */
    private var scanForSubsTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -778049978,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> scanForSubsText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to addFolderText, which draws Add folder… under -966556497.
     */
    private var addFolderTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -966556497,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> addFolderText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to removeText, which draws remove in lower case under -1373661351. The init block
     * gives the val of the same name that integer as well.
     */
    private var cancelButtonSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1373661351,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> removeText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to selectAllText under -362746973, the integer the init block also gives
     * collectSlot.
     */
    private var collectSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -362746973,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> selectAllText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to selectNoneText, which draws Select none under -1631585716.
     */
    private var selectNoneTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1631585716,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> selectNoneText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to archiveSubsText, which draws Archive these subs under -1031831994.
     */
    private var archiveSubsTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1031831994,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> archiveSubsText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to showScriptText, which draws Show script under -693129870.
     */
    private var showScriptTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -693129870,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> showScriptText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to blinkFirstText, which draws Blink first under -1067765480.
     */
    private var blinkFirstTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1067765480,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> blinkFirstText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to buildWithoutBlinkingText under 49177553. rowSlot and lambda$49177553 carry the
     * same integer.
     */
    private var abandonJobSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        49177553,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> buildWithoutBlinkingText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to cancelBlinkDialogText under -712669958. That body draws Cancel, and
     * trailingRowSlot shares the integer.
     */
    private var collectNowSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -712669958,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelBlinkDialogText(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 forwarding to blinkFlatSubsQuestionText, the body that draws Blink the flat subs
     * first?.
     */
    private var blinkFlatSubsQuestionTextLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        691050545,
        false,
        { composer: androidx.compose.d.n, changed: Int -> blinkFlatSubsQuestionText(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to dropdownArrowLabel. The inline body of lambda$1415763983 traces the same integer
     * and emits ▾.
     */
    private var dropdownArrowLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1415763983,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> dropdownArrowLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 forwarding to blinkInboxLabel. lambda$1561002483 holds an inline body for this
     * integer that emits Blink Inbox.
     */
    private var ProcessingCancelSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1561002483,
        false,
        { composer: androidx.compose.d.n, changed: Int -> blinkInboxLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 forwarding to blinkOriginalsLabel under -1477853604. The same integer also
     * appears on blinkOriginalsLambda, both AdoptLayoutSlot fields and
     * slotContentNeg1477853604Lambda.
     */
    private var AdoptLayoutSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1477853604,
        false,
        { composer: androidx.compose.d.n, changed: Int -> blinkOriginalsLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 forwarding to blinkCalibratedLabel. lambda$-704811653 carries the Blink
     * calibrated… body for this integer.
     */
    private var NotNowSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -704811653,
        false,
        { composer: androidx.compose.d.n, changed: Int -> blinkCalibratedLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to blinkLabel. lambda$1862595628 emits Blink for the same integer.
     */
    private var ApplySlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1862595628,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> blinkLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to chooseLabel. lambda$1707467872 emits Choose… for the same integer.
     */
    private var ApplyGainSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1707467872,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> chooseLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 forwarding to noMasterBiasLabel. The inline body under 160475581 emits a styled
     * sentence and ends its call with 131070.
     */
    private var ApplyStatusSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        160475581,
        false,
        { composer: androidx.compose.d.n, changed: Int -> noMasterBiasLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 forwarding to clearBackToRulesLabel. The inline body under 220814822 emits Clear
     * (back to the rules).
     */
    private var ApplyOptionSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        220814822,
        false,
        { composer: androidx.compose.d.n, changed: Int -> clearBackToRulesLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to moveToLibraryUpLabel. lambda$-1624935728 emits ▲ Move to library for this
     * integer.
     */
    private var RestoreSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1624935728,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> moveToLibraryUpLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to moveToLibraryLabel. lambda$1237080711 emits the same ▲ Move to library text
     * under a different integer.
     */
    private var CancelDialogSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1237080711,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> moveToLibraryLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * A Function2 forwarding to leaveBlankHintLabel. The inline body under 1989341466 emits leave
     * blank to not state it.
     */
    private var ApplyAndStackSlot: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1989341466,
        false,
        { composer: androidx.compose.d.n, changed: Int -> leaveBlankHintLabel(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to saveLabel. lambda$1506850806 emits Save for this integer.
     */
    private var CancelConfirmSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1506850806,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> saveLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to clearAnnotationLabel. The inline body under -1530926601 passes a colour from
     * G.a.a(composer, 6).w() in the third position.
     */
    private var clearAnnotationLabelLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1530926601,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> clearAnnotationLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Forwards to cancelLabel under 1521762588. The inline body for that integer emits Cancel.
     */
    private var closeButtonContent: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1521762588,
        false,
        { scope: `as`, composer: androidx.compose.d.n, changed: Int -> cancelLabel(scope, composer, changed) }
    ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    // Composable lambda instances cached under fixed keys; each one delegates to a content function of this object.
    @Suppress("UNCHECKED_CAST")

    val composableLambda15: Function3<`as`, n, Int, Unit> =
        g.a(528590974, false) { scope: `as`, composer: n, changed: Int ->
            removeAllLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * A public Function2 built with g.a and a trailing lambda; under 824580054 it forwards to
     * defaultLabel. activeProjectsHeader traces the same integer and emits Active projects.
     */
    val DefaultLabelContent: Function2<n, Int, Unit> =
        g.a(824580054, false) { composer: n, changed: Int ->
            defaultLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * A public instance forwarding to startLabel, which emits Start under -152067084.
     */
    val FolderNameSlot: Function3<`as`, n, Int, Unit> =
        g.a(-152067084, false) { scope: `as`, composer: n, changed: Int ->
            startLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to cancelLabel2, which masks changed with 0x11 and emits Cancel under -334508795.
     */
    val OffsetSlot: Function3<`as`, n, Int, Unit> =
        g.a(-334508795, false) { scope: `as`, composer: n, changed: Int ->
            cancelLabel2(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * A public Function2 forwarding to stackAllActiveLabel, whose text is Stack all active
     * projects.
     */
    val GainModeSlot: Function2<n, Int, Unit> =
        g.a(979835744, false) { composer: n, changed: Int ->
            stackAllActiveLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * Forwards to ellipsisLabel under -1771258827; the emitted text is the single ⋯ character.
     */
    val StatusSlot: Function3<`as`, n, Int, Unit> =
        g.a(-1771258827, false) { scope: `as`, composer: n, changed: Int ->
            ellipsisLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * A Function2 under -2026531221 forwarding to rescanLabel(composer, changed). The body that
     * traces this integer is the two-argument renameLabel.
     */
    val RejectedSlot: Function2<n, Int, Unit> =
        g.a(-2026531221, false) { composer: n, changed: Int ->
            rescanLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * Forwards to rowSlotLabel under 49177553, which buildWithoutBlinkingText traces when drawing
     * Build without blinking.
     */
    val rowSlot: Function3<`as`, n, Int, Unit> =
        g.a(49177553, false) { scope: `as`, composer: n, changed: Int ->
            rowSlotLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to trailingRowSlotLabel under -712669958, which cancelBlinkDialogText traces.
     */
    val trailingRowSlot: Function3<`as`, n, Int, Unit> =
        g.a(-712669958, false) { scope: `as`, composer: n, changed: Int ->
            trailingRowSlotLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * A Function2 forwarding to textSlotLabel under 691050545, which blinkFlatSubsQuestionText
     * traces.
     */
    val textSlot: Function2<n, Int, Unit> =
        g.a(691050545, false) { composer: n, changed: Int ->
            textSlotLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * Forwards to buttonRowSlotLabel under 1415763983, the integer of the inline ▾ body.
     */
    val buttonRowSlot: Function3<`as`, n, Int, Unit> =
        g.a(1415763983, false) { scope: `as`, composer: n, changed: Int ->
            buttonRowSlotLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * A public Function2 forwarding to blinkInboxLabel under 1561002483.
     */
    val ProcessingCancelSlot: Function2<n, Int, Unit> =
        g.a(1561002483, false) { composer: n, changed: Int ->
            blinkInboxLabel(composer, changed)
        } as Function2<n, Int, Unit>

    val AdoptLayoutSlot: Function2<n, Int, Unit> =
        g.a(-1477853604, false) { composer: n, changed: Int ->
            blinkOriginalsLabel(composer, changed)
        } as Function2<n, Int, Unit>

    val NotNowSlot: Function2<n, Int, Unit> =
        g.a(-704811653, false) { composer: n, changed: Int ->
            blinkCalibratedLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * Forwards to blinkLabel under 1862595628, the integer of the inline Blink body.
     */
    val ApplySlot: Function3<`as`, n, Int, Unit> =
        g.a(1862595628, false) { scope: `as`, composer: n, changed: Int ->
            blinkLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val ApplyGainSlot: Function3<`as`, n, Int, Unit> =
        g.a(1707467872, false) { scope: `as`, composer: n, changed: Int ->
            chooseLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * A Function2 forwarding to rescanLabel2 with two arguments, under 160475581. That is the
     * integer the inline no master bias body traces.
     */
    val ApplyStatusSlot: Function2<n, Int, Unit> =
        g.a(160475581, false) { composer: n, changed: Int ->
            rescanLabel2(composer, changed)
        } as Function2<n, Int, Unit>

    val ApplyOptionSlot: Function2<n, Int, Unit> =
        g.a(220814822, false) { composer: n, changed: Int ->
            clearBackToRulesLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * Forwards to the three-argument renameLabel under -1412185452. lambda$-1412185452 emits
     * Rename… for this integer.
     */
    val cancelButtonContent: Function3<`as`, n, Int, Unit> =
        g.a(-1412185452, false) { scope: `as`, composer: n, changed: Int ->
            renameLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to newRigFolderLabel. lambda$-1668086069 emits New rig folder… for the same
     * integer.
     */
    val cancelDialogButtonContent: Function3<`as`, n, Int, Unit> =
        g.a(-1668086069, false) { scope: `as`, composer: n, changed: Int ->
            newRigFolderLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to rescanLabel3. lambda$1939186786 emits Rescan for the same integer.
     */
    val lambda21: Function3<`as`, n, Int, Unit> =
        g.a(1939186786, false) { scope: `as`, composer: n, changed: Int ->
            rescanLabel3(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * A Function2 forwarding to matchFlatsToRotatorLabel. lambda$1528434490 emits Match flats on
     * rotator angle (±1°) with a style from G.a.b(composer, 6).k().
     */
    val cancelMeasureButtonContent: Function2<n, Int, Unit> =
        g.a(1528434490, false) { composer: n, changed: Int ->
            matchFlatsToRotatorLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * Forwards to makePrimaryLabel. lambda$1017555746 emits Make primary for the same integer.
     */
    val lambda23: Function3<`as`, n, Int, Unit> =
        g.a(1017555746, false) { scope: `as`, composer: n, changed: Int ->
            makePrimaryLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to ProcessingCancelButton, which traces 1254562839 and emits Cancel.
     */
    val cancelStackButtonContent: Function3<`as`, n, Int, Unit> =
        g.a(1254562839, false) { scope: `as`, composer: n, changed: Int ->
            ProcessingCancelButton(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * A Function2 under 1916130605 forwarding to destinationFolderLabel. FolderNameLabel traces
     * 1916130605 and emits Folder name.
     */
    val lambda25: Function2<n, Int, Unit> =
        g.a(1916130605, false) { composer: n, changed: Int ->
            destinationFolderLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * Forwards to adoptManagedLayoutLabel under 529456324, which AdoptManagedLayoutText traces
     * when emitting Adopt managed layout….
     */
    val lambda26: Function3<`as`, n, Int, Unit> =
        g.a(529456324, false) { scope: `as`, composer: n, changed: Int ->
            adoptManagedLayoutLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to notNowLabel under 1147730320, which NotNowButton traces when emitting Not now.
     */
    val copySettingsButtonContent: Function3<`as`, n, Int, Unit> =
        g.a(1147730320, false) { scope: `as`, composer: n, changed: Int ->
            notNowLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * A Function2 forwarding to offsetDefaultLabel under -1057471910, which DefaultOffsetText
     * traces.
     */
    val lambda28: Function2<n, Int, Unit> =
        g.a(-1057471910, false) { composer: n, changed: Int ->
            offsetDefaultLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * A Function2 forwarding to notStatedLabel under -807370631. NotStatedOffsetText traces that
     * integer and is one of the bodies that puts 1 in the 15th argument.
     */
    val lambda29: Function2<n, Int, Unit> =
        g.a(-807370631, false) { composer: n, changed: Int ->
            notStatedLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * A Function2 forwarding to offsetDefaultLabel2 under -843299695, which DefaultReadoutModeText
     * traces.
     */
    val browseCalibrationButtonContent: Function2<n, Int, Unit> =
        g.a(-843299695, false) { composer: n, changed: Int ->
            offsetDefaultLabel2(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * A Function2 forwarding to notStatedLabel2 under -1014139152, which NotStatedReadoutModeText
     * traces.
     */
    val clearButtonContent: Function2<n, Int, Unit> =
        g.a(-1014139152, false) { composer: n, changed: Int ->
            notStatedLabel2(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * Forwards to chooseLabel2 under -1679417422. ApplyButton traces that integer and emits Apply.
     */
    val lambda32: Function3<`as`, n, Int, Unit> =
        g.a(-1679417422, false) { scope: `as`, composer: n, changed: Int ->
            chooseLabel2(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * A Function2 forwarding to gainHighLabel under 1246941646, which HighGainModeText traces.
     */
    val lambda33: Function2<n, Int, Unit> =
        g.a(1246941646, false) { composer: n, changed: Int ->
            gainHighLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * Forwards to applyLabel under -16705099, which ApplyGainButton traces.
     */
    val lambda34: Function3<`as`, n, Int, Unit> =
        g.a(-16705099, false) { scope: `as`, composer: n, changed: Int ->
            applyLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * A Function2 forwarding to completedLabel under -2045340904, which CompletedText traces.
     */
    val lambda35: Function2<n, Int, Unit> =
        g.a(-2045340904, false) { composer: n, changed: Int ->
            completedLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * Forwards to applyLabel2 under 866748177, which ApplyStatusButton traces.
     */
    val lambda36: Function3<`as`, n, Int, Unit> =
        g.a(866748177, false) { scope: `as`, composer: n, changed: Int ->
            applyLabel2(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * A Function2 forwarding to rejectedLabel under -1852069932, which RejectedText traces.
     */
    val lambda37: Function2<n, Int, Unit> =
        g.a(-1852069932, false) { composer: n, changed: Int ->
            rejectedLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * Forwards to chooseLabel3 under -95563589, which ApplyOptionButton traces.
     */
    val lambda38: Function3<`as`, n, Int, Unit> =
        g.a(-95563589, false) { scope: `as`, composer: n, changed: Int ->
            chooseLabel3(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to restoreLabel under -394699015, which RestoreButton traces when emitting Restore.
     */
    val lambda39: Function3<`as`, n, Int, Unit> =
        g.a(-394699015, false) { scope: `as`, composer: n, changed: Int ->
            restoreLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to newRigFolderLabel2 under 1162120101. CancelDialogButton traces that integer and
     * emits Cancel.
     */
    val lambda40: Function3<`as`, n, Int, Unit> =
        g.a(1162120101, false) { scope: `as`, composer: n, changed: Int ->
            newRigFolderLabel2(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to applyAndStackLabel under -2010022702, which ApplyAndStackButton traces.
     */
    val lambda41: Function3<`as`, n, Int, Unit> =
        g.a(-2010022702, false) { scope: `as`, composer: n, changed: Int ->
            applyAndStackLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to abandonJobLabel under -1734684987. CancelConfirmButton traces that integer and
     * emits Cancel.
     */
    val lambda42: Function3<`as`, n, Int, Unit> =
        g.a(-1734684987, false) { scope: `as`, composer: n, changed: Int ->
            abandonJobLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda43: Function3<`as`, n, Int, Unit> =
        g.a(-611860494, false) { scope: `as`, composer: n, changed: Int ->
            continueLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to closeLabel, which traces -1380175279 and emits Close.
     */
    val lambda44: Function3<`as`, n, Int, Unit> =
        g.a(-1380175279, false) { scope: `as`, composer: n, changed: Int ->
            closeLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to cancelLabel3 under 179945005, the integer cancelLabelAtLine5307 traces.
     */
    val lambda45: Function3<`as`, n, Int, Unit> =
        g.a(179945005, false) { scope: `as`, composer: n, changed: Int ->
            cancelLabel3(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to cancelLabel4 under -1928178480, the integer cancelLabelAtLine5490 traces.
     */
    val lambda46: Function3<`as`, n, Int, Unit> =
        g.a(-1928178480, false) { scope: `as`, composer: n, changed: Int ->
            cancelLabel4(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to measureBackLabel under 606675287. measureLabel traces that integer and emits
     * Measure.
     */
    val lambda47: Function3<`as`, n, Int, Unit> =
        g.a(606675287, false) { scope: `as`, composer: n, changed: Int ->
            measureBackLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to cancelLabel5 under 1274057177, which measureCancelLabel traces.
     */
    val lambda48: Function3<`as`, n, Int, Unit> =
        g.a(1274057177, false) { scope: `as`, composer: n, changed: Int ->
            cancelLabel5(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda49: Function3<`as`, n, Int, Unit> =
        g.a(912155188, false) { scope: `as`, composer: n, changed: Int ->
            stackLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to cancelLabel6 under 1325967429, which stackCancelLabel traces.
     */
    val lambda50: Function3<`as`, n, Int, Unit> =
        g.a(1325967429, false) { scope: `as`, composer: n, changed: Int ->
            cancelLabel6(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * A Function2 forwarding to destinationFolderLabel2 under -527454865. destinationFolderLabel
     * traces this integer and emits Destination folder.
     */
    val lambda51: Function2<n, Int, Unit> =
        g.a(-527454865, false) { composer: n, changed: Int ->
            destinationFolderLabel2(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * Forwards to browseLabel under 2042168087, the integer destinationBrowseLabel traces.
     */
    val lambda52: Function3<`as`, n, Int, Unit> =
        g.a(2042168087, false) { scope: `as`, composer: n, changed: Int ->
            browseLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to resetLabel under -1283857692, which resetStackingLabel traces.
     */
    val lambda53: Function3<`as`, n, Int, Unit> =
        g.a(-1283857692, false) { scope: `as`, composer: n, changed: Int ->
            resetLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to copySettingsLabel under 1653079977, which copySettingsFromLabel traces.
     */
    val lambda54: Function3<`as`, n, Int, Unit> =
        g.a(1653079977, false) { scope: `as`, composer: n, changed: Int ->
            copySettingsLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to resetLabel2 under -1736271572, which resetToWbppDefaultsLabel traces.
     */
    val lambda55: Function3<`as`, n, Int, Unit> =
        g.a(-1736271572, false) { scope: `as`, composer: n, changed: Int ->
            resetLabel2(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to resetLabel3 under 476974425, which resetImageCalibrationLabel traces.
     */
    val lambda56: Function3<`as`, n, Int, Unit> =
        g.a(476974425, false) { scope: `as`, composer: n, changed: Int ->
            resetLabel3(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda57: Function3<`as`, n, Int, Unit> =
        g.a(-160533513, false) { scope: `as`, composer: n, changed: Int ->
            browseLabel2(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to clearLabel, which traces 71732601 itself and emits Clear.
     */
    val lambda58: Function3<`as`, n, Int, Unit> =
        g.a(71732601, false) { scope: `as`, composer: n, changed: Int ->
            clearLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to selectAllLabel under -743416583. allLabel traces that integer and emits All.
     */
    val lambda59: Function3<`as`, n, Int, Unit> =
        g.a(-743416583, false) { scope: `as`, composer: n, changed: Int ->
            selectAllLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to selectNoneLabel under -2011292304. noneLabel traces that integer and emits None.
     */
    val lambda60: Function3<`as`, n, Int, Unit> =
        g.a(-2011292304, false) { scope: `as`, composer: n, changed: Int ->
            selectNoneLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Forwards to cancelLabel7 under -2036277586, which selectionCancelLabel traces.
     */
    val lambda61: Function3<`as`, n, Int, Unit> =
        g.a(-2036277586, false) { scope: `as`, composer: n, changed: Int ->
            cancelLabel7(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Holds the composable lambda slots of the processing screen. Each slot is
     * created once through the composable-lambda factory and read through its getter.
     * The content functions only draw when the composer says the group must run
     * and skip to the group end otherwise.
     */
    private val cancelButtonSlot: (`as`, n, Int) -> Unit
    /**
     * Body for -857265653. scope is accepted only to fit the three-parameter shape and is never
     * read. The one output is a single aK.a call whose first argument is Cancel.
     */
    private fun renderCancelButton(scope: `as`, composer: n, changed: Int) {
        // Called before the run test, so the location string is recorded on both branches. The
        // string is passed as a literal and nothing here parses it.
        q.a(composer, "C655@40197L14:ProcessingScreen.kt#omv17a")
        // The first argument uses bits 0 and 4 of changed (mask 0x11 = 17). changed = 16 masks to
        // 16, giving false; changed = 0 gives 0 and changed = 17 gives 17, both true. The second
        // argument, changed and 1, is 1 for 17 and 0 for 16.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            // The start call passes this body's own integer, the raw changed value, -1 and a
            // descriptive string. The matching q.c() runs under a second q.b() check after the
            // text call.
            if (q.b()) {
                q.a(
                    -857265653,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-857265653.<anonymous> (ProcessingScreen.kt:655)"
                )
            }
            // Twenty-two arguments: the label first, then null, 0L, 0 or false through position
            // 18, then composer, 6, 0 and 0x3FFFE. Only the label and the traced integer tell this
            // body apart from the other unstyled Cancel bodies.
            aK.a(
                "Cancel",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            // Reached only when composer.a returns false, for example when the call yields false
            // as its first argument with changed = 16. Nothing is emitted and no trace is opened
            // on this path.
            composer.n()
        }
    }

    /**
     * Assigned once in init from collectSlotContent under -362746973, and read back through
     * getCollectSlot.
     */
    private val collectSlot: (`as`, n, Int) -> Unit
    /**
     * Same run-or-skip shape and the same Cancel call as renderCancelButton, but traced as
     * -852302375. cancelButtonAltContent and cancelButtonAltComposable both point at this
     * function.
     */
    private fun renderCancelButtonAlt(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C672@41714L14:ProcessingScreen.kt#omv17a")
        // Worked case: changed = 1 masks to 1, which is not 16, so the first argument is true and
        // the second is 1.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -852302375,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-852302375.<anonymous> (ProcessingScreen.kt:672)"
                )
            }
            // The argument list is identical to renderCancelButton's call; the traced integer is
            // the only difference between the two bodies.
            aK.a(
                "Cancel",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Assigned in init from composableLambda61Content under -1631585716. getDismissAllSlot returns
     * it.
     */
    private val composableLambda61: (`as`, n, Int) -> Unit
    /**
     * Emits Dismiss all. Unlike the Cancel bodies, it fills the 18th argument with G.a.b(composer,
     * 6).l(), evaluated on each run after the trace start.
     */
    private fun renderDismissAllButton(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C702@43760L10,702@43718L63:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    2020775701,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$2020775701.<anonymous> (ProcessingScreen.kt:702)"
                )
            }
            // This call fills position 18 and ends with 0x1FFFE, exactly 0x20000 less than the
            // 0x3FFFE of the unstyled calls. In this object the last integer has bit 0x20000 clear
            // in every call that fills position 18 and set in every call that leaves it null.
            aK.a(
                "Dismiss all",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                G.a.b(composer, 6).l(),
                composer,
                6,
                0,
                0x1FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Assigned in init from composableLambda62Content under -1031831994. getDismissSlot returns
     * it.
     */
    private val composableLambda62: (`as`, n, Int) -> Unit
    /**
     * Third Cancel body, traced as -1780746537. Its aK.a call matches renderCancelButton's
     * argument for argument.
     */
    private fun renderCancelButtonThird(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C729@45597L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1780746537,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1780746537.<anonymous> (ProcessingScreen.kt:729)"
                )
            }
            aK.a(
                "Cancel",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            // The else branch is the only path that calls composer.n(), and it emits nothing.
            composer.n()
        }
    }

    /**
     * Assigned in init under -693129870 from composableLambda63Content. getOpenFolderSlot returns
     * it.
     */
    private val composableLambda63: (`as`, n, Int) -> Unit
    /**
     * Emits Dismiss with a style from G.a.b(composer, 6).l(). renderDismissButtonAlt and
     * renderDismissButtonThird emit the same word with null in that position, so their last
     * integer is 0x3FFFE rather than 0x1FFFE.
     */
    private fun renderDismissButton(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C777@48783L10,777@48745L59:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -104105860,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-104105860.<anonymous> (ProcessingScreen.kt:777)"
                )
            }
            aK.a(
                "Dismiss",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                G.a.b(composer, 6).l(),
                composer,
                6,
                0,
                0x1FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Assigned in init under -1067765480 from composableLambda64Content. getRemoveThemSlot returns
     * it.
     */
    private val composableLambda64: (`as`, n, Int) -> Unit
    /**
     * Emits Open folder under -1736371199, with no style and 0x3FFFE as the last integer.
     */
    private fun renderOpenFolderButton(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C853@53641L19:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1736371199,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1736371199.<anonymous> (ProcessingScreen.kt:853)"
                )
            }
            aK.a(
                "Open folder",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Assigned in init from abandonJobSlotContent under 49177553, and read through
     * getAbandonJobSlot.
     */
    private val abandonJobSlot: (`as`, n, Int) -> Unit
    /**
     * Emits Remove them, traced as 1382072170. The scope argument is ignored as in every
     * three-parameter body here.
     */
    private fun renderRemoveThemButton(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C854@53747L19:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    1382072170,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1382072170.<anonymous> (ProcessingScreen.kt:854)"
                )
            }
            aK.a(
                "Remove them",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Assigned in init from collectNowSlotContent under -712669958, and read through
     * getCollectNowSlot.
     */
    private val collectNowSlot: (`as`, n, Int) -> Unit
    /**
     * Emits Dismiss without a style under 2142794958.
     */
    private fun renderDismissButtonAlt(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C906@56944L15:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    2142794958,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$2142794958.<anonymous> (ProcessingScreen.kt:906)"
                )
            }
            aK.a(
                "Dismiss",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Has the two-parameter type (n, Int). It is assigned in init from composableLambda67Content
     * under 691050545 and read through getProcessingSlot.
     */
    private val composableLambda67: (n, Int) -> Unit
    private fun renderAbandonRemoteJobButton(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C939@58788L27:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    1040648180,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1040648180.<anonymous> (ProcessingScreen.kt:939)"
                )
            }
            aK.a(
                "Abandon remote job\u2026",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Assigned in init under 1415763983 from composableLambda68Content. getTrailingSlot returns
     * it.
     */
    private val composableLambda68: (`as`, n, Int) -> Unit
    /**
     * The one body here whose text is chosen at run time. CollectionState.isCollecting true gives
     * Collecting…, false gives Collect now. The flag is read each time the body runs, not when the
     * lambda instance is built.
     */
    private fun renderCollectButton(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C946@59027L65:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1985062514,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1985062514.<anonymous> (ProcessingScreen.kt:946)"
                )
            }
            // Passes 0 in the slot right after composer, where the fixed-label calls pass 6 and
            // activeProjectsHeader passes 54. This label expression is the only first argument
            // among these calls that is not a literal.
            aK.a(
                if (CollectionState.isCollecting) "Collecting\u2026" else "Collect now",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Fields 69 to 75 are assigned in init with 1561002483, -1477853604, -704811653, 1862595628,
     * 1707467872, 160475581 and 220814822, in that order. Numbers 69, 70, 71, 74 and 75 take no
     * scope argument.
     */
    private val composableLambda69: (n, Int) -> Unit
    private val composableLambda70: (n, Int) -> Unit
    private val composableLambda71: (n, Int) -> Unit
    private val composableLambda72: (`as`, n, Int) -> Unit
    private val composableLambda73: (`as`, n, Int) -> Unit
    private val composableLambda74: (n, Int) -> Unit
    private val composableLambda75: (n, Int) -> Unit

    /**
     * Emits Dismiss under 1013654149. blinkOriginalsContent and lambda$1013654149 both route to
     * this function.
     */
    private fun renderDismissButtonThird(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C957@59609L15:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    1013654149,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1013654149.<anonymous> (ProcessingScreen.kt:957)"
                )
            }
            aK.a(
                "Dismiss",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * A plain getter: it returns the stored instance without wrapping, so every call yields the
     * same object, here the one built in init under -1373661351.
     */
    fun getCancelButtonSlot(): (`as`, n, Int) -> Unit {
        return cancelButtonSlot
    }

    fun getCollectSlot(): (`as`, n, Int) -> Unit {
        return collectSlot
    }

    /**
     * Returns composableLambda61, built from composableLambda61Content under -1631585716.
     */
    fun getDismissAllSlot(): (`as`, n, Int) -> Unit {
        return composableLambda61
    }

    /**
     * Returns composableLambda62, the instance init builds under -1031831994.
     */
    fun getDismissSlot(): (`as`, n, Int) -> Unit {
        return composableLambda62
    }

    /**
     * Returns composableLambda63, the instance init builds under -693129870.
     */
    fun getOpenFolderSlot(): (`as`, n, Int) -> Unit {
        return composableLambda63
    }

    /**
     * Returns composableLambda64, the instance init builds under -1067765480.
     */
    fun getRemoveThemSlot(): (`as`, n, Int) -> Unit {
        return composableLambda64
    }

    fun getAbandonJobSlot(): (`as`, n, Int) -> Unit {
        return abandonJobSlot
    }

    fun getCollectNowSlot(): (`as`, n, Int) -> Unit {
        return collectNowSlot
    }

    /**
     * Unlike its neighbours, this getter returns a two-parameter function: composableLambda67 has
     * type (n, Int) -> Unit and carries 691050545.
     */
    fun getProcessingSlot(): (n, Int) -> Unit {
        return composableLambda67
    }

    /**
     * Returns composableLambda68, the three-parameter instance under 1415763983.
     */
    fun getTrailingSlot(): (`as`, n, Int) -> Unit {
        return composableLambda68
    }

    /**
     * From here on, each getter returns the field with the same number unchanged. The return type
     * follows that field's declared type, either two-parameter or three-parameter.
     */
    fun getComposableLambda69(): (n, Int) -> Unit {
        return composableLambda69
    }

    fun getComposableLambda70(): (n, Int) -> Unit {
        return composableLambda70
    }

    fun getComposableLambda71(): (n, Int) -> Unit {
        return composableLambda71
    }

    fun getComposableLambda72(): (`as`, n, Int) -> Unit {
        return composableLambda72
    }

    fun getComposableLambda73(): (`as`, n, Int) -> Unit {
        return composableLambda73
    }

    fun getComposableLambda74(): (n, Int) -> Unit {
        return composableLambda74
    }

    fun getComposableLambda75(): (n, Int) -> Unit {
        return composableLambda75
    }

    /**
     * Getters 76 to 124 follow the same pattern. Each one does no work beyond reading its field,
     * so the instance identity callers see is whatever that field holds.
     */
    fun getComposableLambda76(): (`as`, n, Int) -> Unit {
        return composableLambda76
    }

    fun getComposableLambda77(): (`as`, n, Int) -> Unit {
        return composableLambda77
    }

    fun getComposableLambda78(): (n, Int) -> Unit {
        return composableLambda78
    }

    fun getComposableLambda79(): (`as`, n, Int) -> Unit {
        return composableLambda79
    }

    fun getComposableLambda80(): (`as`, n, Int) -> Unit {
        return composableLambda80
    }

    fun getComposableLambda81(): (`as`, n, Int) -> Unit {
        return composableLambda81
    }

    fun getComposableLambda82(): (`as`, n, Int) -> Unit {
        return composableLambda82
    }

    fun getComposableLambda83(): (`as`, n, Int) -> Unit {
        return composableLambda83
    }

    fun getComposableLambda84(): (`as`, n, Int) -> Unit {
        return composableLambda84
    }

    fun getComposableLambda85(): (n, Int) -> Unit {
        return composableLambda85
    }

    fun getComposableLambda86(): (`as`, n, Int) -> Unit {
        return composableLambda86
    }

    fun getComposableLambda87(): (`as`, n, Int) -> Unit {
        return composableLambda87
    }

    fun getComposableLambda88(): (n, Int) -> Unit {
        return composableLambda88
    }

    fun getComposableLambda89(): (`as`, n, Int) -> Unit {
        return composableLambda89
    }

    fun getComposableLambda90(): (`as`, n, Int) -> Unit {
        return composableLambda90
    }

    fun getComposableLambda91(): (n, Int) -> Unit {
        return composableLambda91
    }

    fun getComposableLambda92(): (n, Int) -> Unit {
        return composableLambda92
    }

    fun getComposableLambda93(): (n, Int) -> Unit {
        return composableLambda93
    }

    fun getComposableLambda94(): (n, Int) -> Unit {
        return composableLambda94
    }

    fun getComposableLambda95(): (`as`, n, Int) -> Unit {
        return composableLambda95
    }

    fun getComposableLambda96(): (n, Int) -> Unit {
        return composableLambda96
    }

    fun getComposableLambda97(): (`as`, n, Int) -> Unit {
        return composableLambda97
    }

    fun getComposableLambda98(): (n, Int) -> Unit {
        return composableLambda98
    }

    fun getComposableLambda99(): (`as`, n, Int) -> Unit {
        return composableLambda99
    }

    fun getComposableLambda100(): (n, Int) -> Unit {
        return composableLambda100
    }

    fun getComposableLambda101(): (`as`, n, Int) -> Unit {
        return composableLambda101
    }

    fun getComposableLambda102(): (`as`, n, Int) -> Unit {
        return composableLambda102
    }

    fun getComposableLambda103(): (`as`, n, Int) -> Unit {
        return composableLambda103
    }

    fun getComposableLambda104(): (`as`, n, Int) -> Unit {
        return composableLambda104
    }

    fun getComposableLambda105(): (`as`, n, Int) -> Unit {
        return composableLambda105
    }

    fun getComposableLambda106(): (`as`, n, Int) -> Unit {
        return composableLambda106
    }

    fun getComposableLambda107(): (`as`, n, Int) -> Unit {
        return composableLambda107
    }

    fun getComposableLambda108(): (`as`, n, Int) -> Unit {
        return composableLambda108
    }

    fun getComposableLambda109(): (`as`, n, Int) -> Unit {
        return composableLambda109
    }

    fun getComposableLambda110(): (`as`, n, Int) -> Unit {
        return composableLambda110
    }

    fun getComposableLambda111(): (`as`, n, Int) -> Unit {
        return composableLambda111
    }

    fun getComposableLambda112(): (`as`, n, Int) -> Unit {
        return composableLambda112
    }

    fun getComposableLambda113(): (`as`, n, Int) -> Unit {
        return composableLambda113
    }

    fun getComposableLambda114(): (n, Int) -> Unit {
        return composableLambda114
    }

    fun getComposableLambda115(): (`as`, n, Int) -> Unit {
        return composableLambda115
    }

    fun getComposableLambda116(): (`as`, n, Int) -> Unit {
        return composableLambda116
    }

    fun getComposableLambda117(): (`as`, n, Int) -> Unit {
        return composableLambda117
    }

    fun getComposableLambda118(): (`as`, n, Int) -> Unit {
        return composableLambda118
    }

    fun getComposableLambda119(): (`as`, n, Int) -> Unit {
        return composableLambda119
    }

    fun getComposableLambda120(): (`as`, n, Int) -> Unit {
        return composableLambda120
    }

    fun getComposableLambda121(): (`as`, n, Int) -> Unit {
        return composableLambda121
    }

    fun getComposableLambda122(): (`as`, n, Int) -> Unit {
        return composableLambda122
    }

    fun getComposableLambda123(): (`as`, n, Int) -> Unit {
        return composableLambda123
    }

    fun getComposableLambda124(): (`as`, n, Int) -> Unit {
        return composableLambda124
    }

    /**
     * Runs after every property initializer above it in the text and before the ones below. It
     * assigns each val declared without an initializer exactly once, so an initializer placed
     * earlier that read those vals would find null on the JVM.
     */
    init {
        // Each assignment passes a member function reference instead of a forwarding lambda. The
        // cast to a function type is checked only against the erased interface, so a mismatch
        // would surface as ClassCastException during object initialization.
        cancelButtonSlot = androidx.compose.d.d.g.a(
            -1373661351,
            false,
            ProcessingScreenLambdas::cancelButtonSlotContent
        ) as (`as`, n, Int) -> Unit
        collectSlot = androidx.compose.d.d.g.a(
            -362746973,
            false,
            ProcessingScreenLambdas::collectSlotContent
        ) as (`as`, n, Int) -> Unit
        composableLambda61 = androidx.compose.d.d.g.a(
            -1631585716,
            false,
            ProcessingScreenLambdas::composableLambda61Content
        ) as (`as`, n, Int) -> Unit
        composableLambda62 = androidx.compose.d.d.g.a(
            -1031831994,
            false,
            ProcessingScreenLambdas::composableLambda62Content
        ) as (`as`, n, Int) -> Unit
        composableLambda63 = androidx.compose.d.d.g.a(
            -693129870,
            false,
            ProcessingScreenLambdas::composableLambda63Content
        ) as (`as`, n, Int) -> Unit
        composableLambda64 = androidx.compose.d.d.g.a(
            -1067765480,
            false,
            ProcessingScreenLambdas::composableLambda64Content
        ) as (`as`, n, Int) -> Unit
        abandonJobSlot = androidx.compose.d.d.g.a(
            49177553,
            false,
            ProcessingScreenLambdas::abandonJobSlotContent
        ) as (`as`, n, Int) -> Unit
        collectNowSlot = androidx.compose.d.d.g.a(
            -712669958,
            false,
            ProcessingScreenLambdas::collectNowSlotContent
        ) as (`as`, n, Int) -> Unit
        // The first assignment with a two-parameter cast, (n, Int) -> Unit, which matches how
        // composableLambda67 is declared.
        composableLambda67 = androidx.compose.d.d.g.a(
            691050545,
            false,
            ProcessingScreenLambdas::composableLambda67Content
        ) as (n, Int) -> Unit
        composableLambda68 = androidx.compose.d.d.g.a(
            1415763983,
            false,
            ProcessingScreenLambdas::composableLambda68Content
        ) as (`as`, n, Int) -> Unit
        // Numbers 69, 70 and 71 here, and 74 and 75 below, are cast to the two-parameter type; 72
        // and 73 are cast to the three-parameter type, each matching its declaration.
        composableLambda69 = androidx.compose.d.d.g.a(
            1561002483,
            false,
            ProcessingScreenLambdas::composableLambda69Content
        ) as (n, Int) -> Unit
        composableLambda70 = androidx.compose.d.d.g.a(
            -1477853604,
            false,
            ProcessingScreenLambdas::composableLambda70Content
        ) as (n, Int) -> Unit
        composableLambda71 = androidx.compose.d.d.g.a(
            -704811653,
            false,
            ProcessingScreenLambdas::composableLambda71Content
        ) as (n, Int) -> Unit
        composableLambda72 = androidx.compose.d.d.g.a(
            1862595628,
            false,
            ProcessingScreenLambdas::composableLambda72Content
        ) as (`as`, n, Int) -> Unit
        composableLambda73 = androidx.compose.d.d.g.a(
            1707467872,
            false,
            ProcessingScreenLambdas::composableLambda73Content
        ) as (`as`, n, Int) -> Unit
        composableLambda74 = androidx.compose.d.d.g.a(
            160475581,
            false,
            ProcessingScreenLambdas::composableLambda74Content
        ) as (n, Int) -> Unit
        composableLambda75 = androidx.compose.d.d.g.a(
            220814822,
            false,
            ProcessingScreenLambdas::composableLambda75Content
        ) as (n, Int) -> Unit
    }

    // Keeps the processing screen's composable lambdas and the label bodies they draw.
    private fun removeItemLabel(scope: `as`, composer: n, changed: Int) {
        // Emits Remove… under 1970422094 with the G.a.b(composer, 6).l() style, so its last
        // integer is 131070 (0x1FFFE). removeAllLabel emits the same text without a style.
        q.a(composer, "C1284@78075L10,1284@78037L59:ProcessingScreen.kt#omv17a")
        // Worked case: changed = 17 keeps both masked bits and 17 is not 16, so the first argument
        // is true and the second is 1.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1970422094, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1970422094.<anonymous> (ProcessingScreen.kt:1284)")
            }
            aK.a("Remove…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, G.a.b(composer, 6).l(), composer, 6, 0, 131070)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Rescan under 1984107964. rescanContent and rescanLabelComposable point at this
     * function.
     */
    private fun rescanLabel2(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C1384@83633L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1984107964, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1984107964.<anonymous> (ProcessingScreen.kt:1384)")
            }
            aK.a("Rescan", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * The one body in this object whose scope parameter has type androidx.compose.b.g.c. It still
     * reads nothing from that parameter.
     */
    private fun statusHintLabel(scope: androidx.compose.b.g.c, composer: n, changed: Int) {
        q.a(composer, "C1505@92450L10,1505@92494L11,1503@92335L199:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1987753919, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1987753919.<anonymous> (ProcessingScreen.kt:1503)")
            }
            // The style is computed into textStyle before the call and after the trace start, so
            // its evaluation falls inside the traced span.
            val textStyle: ac = G.a.b(composer, 6).l()
            // Fills both the third argument, a colour from G.a.a(composer, 6).f(), and the 18th,
            // textStyle. Its last integer, 131066, equals 0x3FFFE minus 0x4 minus 0x20000.
            aK.a("Select a status above to list its projects.", null, G.a.a(composer, 6).f(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, textStyle, composer, 6, 0, 131066)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Remove… with no style under 528590974. Three fields in this object route here:
     * removeAllLabelLambda, composableLambda15 and removeAllContent.
     */
    private fun removeAllLabel(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C1536@93741L15:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(528590974, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$528590974.<anonymous> (ProcessingScreen.kt:1536)")
            }
            aK.a("Remove…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Stack under -2124816286. stackSecondLabel, stackLabelThird and stackLabelFourth emit
     * the same word under their own integers.
     */
    private fun stackLabel(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C1642@100799L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-2124816286, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda$-2124816286.<anonymous> (ProcessingScreen.kt:1642)")
            }
            aK.a("Stack", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Second Stack body, traced as -652420627. It behaves like stackLabel apart from the traced
     * integer.
     */
    private fun stackSecondLabel(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C1644@100931L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-652420627, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda$-652420627.<anonymous> (ProcessingScreen.kt:1644)")
            }
            aK.a("Stack", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Two-parameter body for 824580054. It emits Active projects with a second argument built by
     * ag.a(r.b, h.d(4), 0.0f, 2, null), a colour from G.a.a(composer, 6).f() and a style from
     * G.a.b(composer, 6).o().
     */
    private fun activeProjectsHeader(composer: n, changed: Int) {
        q.a(composer, "C1652@101206L10,1653@101267L11,1651@101143L208:ProcessingScreen.kt#omv17a")
        // With no scope, changed is tested against mask 3 instead. changed = 2 masks to 2 and
        // gives false; 0, 1 and 3 give true. The second argument is still changed and 1.
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(824580054, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$824580054.<anonymous> (ProcessingScreen.kt:1651)")
            }
            val textStyle: ac = G.a.b(composer, 6).o()
            val textColor = G.a.a(composer, 6).f()
            // The only call in this object that fills position 2. It also fills positions 3 and
            // 18, passes 54 where most calls pass 6, and ends with 131064, which is 0x3FFFE minus
            // 0x2, 0x4 and 0x20000.
            aK.a("Active projects", ag.a(r.b, h.d(4), 0.0f, 2, null), textColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, textStyle, composer, 54, 0, 131064)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Start under -152067084. FolderNameSlot routes here in each of its declarations.
     */
    private fun startLabel(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C1738@105491L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-152067084, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda$-152067084.<anonymous> (ProcessingScreen.kt:1738)")
            }
            aK.a("Start", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Cancel under -334508795. OffsetSlot routes here wherever it names cancelLabel2.
     */
    private fun cancelLabel2(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C1740@105578L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-334508795, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda$-334508795.<anonymous> (ProcessingScreen.kt:1740)")
            }
            aK.a("Cancel", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Two-parameter body for 979835744. It emits Stack all active projects and uses the mask-3
     * test, so changed = 2 takes the else branch.
     */
    private fun stackAllActiveLabel(composer: n, changed: Int) {
        q.a(composer, "C1726@104877L33:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(979835744, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$979835744.<anonymous> (ProcessingScreen.kt:1726)")
            }
            aK.a("Stack all active projects", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits ⋯ under -1771258827, with the character written literally in the string.
     */
    private fun ellipsisLabel(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C1771@107302L9:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1771258827, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda$-1771258827.<anonymous> (ProcessingScreen.kt:1771)")
            }
            aK.a("⋯", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Two-parameter renameLabel for -2026531221. It emits Rename… with the trailing ellipsis
     * written as a literal character.
     */
    private fun renameLabel(composer: n, changed: Int) {
        q.a(composer, "C1775@107512L15:ProcessingScreen.kt#omv17a")
        // Worked case: changed = 1 masks to 1, not 2, so the body runs with second argument 1;
        // changed = 2 masks to 2 and takes the else branch.
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(-2026531221, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda$-2026531221.<anonymous> (ProcessingScreen.kt:1775)")
            }
            aK.a("Rename…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Organize under -2116301776. organizeContent and organizeLabelLambda route here.
     */
    private fun organizeLabel(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2013@127429L16:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-2116301776, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda$-2116301776.<anonymous> (ProcessingScreen.kt:2013)")
            }
            aK.a("Organize", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Second Organize body, traced as 1849273797; organizeLabelSecondLambda routes here.
     */
    private fun organizeLabelSecond(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2014@127543L16:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1849273797, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1849273797.<anonymous> (ProcessingScreen.kt:2014)")
            }
            aK.a("Organize", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Review under 1199514104; reviewLabelLambda routes here.
     */
    private fun reviewLabel(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2061@131876L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1199514104, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1199514104.<anonymous> (ProcessingScreen.kt:2061)")
            }
            aK.a("Review", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Second body with the same text, traced as -1813319091; reviewLabelSecondLambda routes here.
     */
    private fun reviewLabelSecond(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2062@132001L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1813319091, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda$-1813319091.<anonymous> (ProcessingScreen.kt:2062)")
            }
            aK.a("Review", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Third Stack body, traced as 1888640822.
     */
    private fun stackLabelThird(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2107@135950L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1888640822, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1888640822.<anonymous> (ProcessingScreen.kt:2107)")
            }
            aK.a("Stack", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Fourth Stack body, traced as -1124192373, with the same unstyled call as the other Stack
     * bodies.
     */
    private fun stackLabelFourth(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2108@136073L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1124192373, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda$-1124192373.<anonymous> (ProcessingScreen.kt:2108)")
            }
            aK.a("Stack", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    // Composable lambda instances, each registered under its compose group key.
    internal val cancelButtonContent: Function3<`as`, n, Int, Unit> = g.a(-857265653, false, ProcessingScreenLambdas::renderCancelButton) as Function3<`as`, n, Int, Unit>

    /**
     * internal visibility makes this readable anywhere in the same module, unlike the private
     * fields. It is built from a member reference instead of a forwarding lambda.
     */
    internal val cancelButtonAltContent: Function3<`as`, n, Int, Unit> = g.a(-852302375, false, ProcessingScreenLambdas::renderCancelButtonAlt) as Function3<`as`, n, Int, Unit>

    /**
     * Routes to renderDismissButton, which emits Dismiss with a style, under -104105860.
     */
    internal val dismissButtonContent: Function3<`as`, n, Int, Unit> = g.a(-104105860, false, ProcessingScreenLambdas::renderDismissButton) as Function3<`as`, n, Int, Unit>

    /**
     * Routes to renderDismissButtonThird under 1013654149, which emits an unstyled Dismiss.
     */
    internal val blinkOriginalsContent: Function3<`as`, n, Int, Unit> = g.a(1013654149, false, ProcessingScreenLambdas::renderDismissButtonThird) as Function3<`as`, n, Int, Unit>

    /**
     * Routes to removeItemLabel under 1970422094, the styled Remove… body.
     */
    internal val blinkCalibratedContent: Function3<`as`, n, Int, Unit> = g.a(1970422094, false, ProcessingScreenLambdas::removeItemLabel) as Function3<`as`, n, Int, Unit>

    /**
     * Routes to rescanLabel2 under 1984107964.
     */
    internal val rescanContent: Function3<`as`, n, Int, Unit> = g.a(1984107964, false, ProcessingScreenLambdas::rescanLabel2) as Function3<`as`, n, Int, Unit>

    /**
     * Keeps the androidx.compose.b.g.c receiver type of statusHintLabel in its Function3 type.
     */
    internal val statusHintContent: Function3<androidx.compose.b.g.c, n, Int, Unit> = g.a(1987753919, false, ProcessingScreenLambdas::statusHintLabel) as Function3<androidx.compose.b.g.c, n, Int, Unit>

    /**
     * Routes to removeAllLabel under 528590974, the unstyled Remove… body.
     */
    internal val removeAllContent: Function3<`as`, n, Int, Unit> = g.a(528590974, false, ProcessingScreenLambdas::removeAllLabel) as Function3<`as`, n, Int, Unit>

    /**
     * Routes to activeProjectsHeader, the two-parameter Active projects body.
     */
    internal val DefaultLabelContent: Function2<n, Int, Unit> = g.a(824580054, false, ProcessingScreenLambdas::activeProjectsHeader) as Function2<n, Int, Unit>

    internal val FolderNameSlot: Function3<`as`, n, Int, Unit> = g.a(-152067084, false, ProcessingScreenLambdas::startLabel) as Function3<`as`, n, Int, Unit>

    internal val OffsetSlot: Function3<`as`, n, Int, Unit> = g.a(-334508795, false, ProcessingScreenLambdas::cancelLabel2) as Function3<`as`, n, Int, Unit>

    internal val GainModeSlot: Function2<n, Int, Unit> = g.a(979835744, false, ProcessingScreenLambdas::stackAllActiveLabel) as Function2<n, Int, Unit>

    internal val StatusSlot: Function3<`as`, n, Int, Unit> = g.a(-1771258827, false, ProcessingScreenLambdas::ellipsisLabel) as Function3<`as`, n, Int, Unit>

    /**
     * Routes to the two-parameter renameLabel under -2026531221.
     */
    internal val RejectedSlot: Function2<n, Int, Unit> = g.a(-2026531221, false, ProcessingScreenLambdas::renameLabel) as Function2<n, Int, Unit>

    /**
     * Routes to organizeLabel under -2116301776.
     */
    internal val organizeContent: Function3<`as`, n, Int, Unit> = g.a(-2116301776, false, ProcessingScreenLambdas::organizeLabel) as Function3<`as`, n, Int, Unit>

    /**
     * Routes to removeArchivedSubsText under -14147923, the body that draws in the theme's error
     * colour.
     */
    internal val removeArchivedSubsContent: Function3<`as`, n, Int, Unit> = g.a(-14147923, false, ProcessingScreenLambdas::removeArchivedSubsText) as Function3<`as`, n, Int, Unit>

    /**
     * Routes to blinkOriginalsLabel, a two-parameter function, under -1477853604.
     */
    internal val AdoptLayoutSlot: Function2<n, Int, Unit> = g.a(-1477853604, false, ProcessingScreenLambdas::blinkOriginalsLabel) as Function2<n, Int, Unit>

    // Composable lambda singletons for the processing screen's buttons and labels.
    // Members declared elsewhere in the class that are used here:
    //   private fun renderDismissAllButton(scope: `as`, composer: n, changed: Int): Unit
    //   private fun organizeLabelSecond(scope: `as`, composer: n, changed: Int): Unit
    //   private fun reviewLabel(scope: `as`, composer: n, changed: Int): Unit
    //   private fun reviewLabelSecond(scope: `as`, composer: n, changed: Int): Unit
    //   private fun stackLabelThird(scope: `as`, composer: n, changed: Int): Unit
    //   private fun stackLabelFourth(scope: `as`, composer: n, changed: Int): Unit
    //   private fun blinkOriginalsLabel(composer: n, changed: Int): Unit
    private var dismissAllButtonLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(2020775701,
            false,
            { scope: `as`, composer: n, changed: Int -> renderDismissAllButton(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    /**
     * Forwards to organizeLabelSecond under 1849273797.
     */
    private var organizeLabelSecondLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(1849273797,
            false,
            { scope: `as`, composer: n, changed: Int -> organizeLabelSecond(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    /**
     * Forwards to reviewLabel under 1199514104.
     */
    private var reviewLabelLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(1199514104,
            false,
            { scope: `as`, composer: n, changed: Int -> reviewLabel(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    private var reviewLabelSecondLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-1813319091,
            false,
            { scope: `as`, composer: n, changed: Int -> reviewLabelSecond(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    private var stackLabelThirdLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(1888640822,
            false,
            { scope: `as`, composer: n, changed: Int -> stackLabelThird(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    private var stackLabelFourthLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-1124192373,
            false,
            { scope: `as`, composer: n, changed: Int -> stackLabelFourth(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    /**
     * A Function2 forwarding to newFolderNameText under -456733259, the integer that body traces.
     */
    private var newFolderNameLambda: Function2<n, Int, Unit> = androidx.compose.d.d.g.a(-456733259,
            false, { composer: n, changed: Int -> newFolderNameText(composer, changed) }) as Function2<n, Int, Unit>
    /**
     * Forwards to renameText, which emits Rename under -21115982.
     */
    private var renameLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-21115982,
            false,
            { scope: `as`, composer: n, changed: Int -> renameText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    /**
     * Forwards to renameConfirmText, which emits Rename under 342337783.
     */
    private var renameConfirmLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(342337783,
            false,
            { scope: `as`, composer: n, changed: Int -> renameConfirmText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    /**
     * Forwards to closeText, which emits Close under 1007505600.
     */
    private var closeLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(1007505600,
            false,
            { scope: `as`, composer: n, changed: Int -> closeText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    /**
     * Forwards to cancelConfirmText, which emits Cancel under 411985657.
     */
    private var cancelConfirmLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(411985657,
            false,
            { scope: `as`, composer: n, changed: Int -> cancelConfirmText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    /**
     * Forwards to closeRecalibrateText under 1320243252.
     */
    private var closeRecalibrateLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(1320243252,
            false,
            { scope: `as`, composer: n, changed: Int -> closeRecalibrateText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    /**
     * Forwards to organizeByPanelText under -1749714723.
     */
    private var organizeByPanelLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-1749714723,
            false,
            { scope: `as`, composer: n, changed: Int -> organizeByPanelText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    /**
     * Forwards to closeOrganizeText under -453733763.
     */
    private var closeOrganizeLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-453733763,
            false,
            { scope: `as`, composer: n, changed: Int -> closeOrganizeText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    /**
     * Forwards to moveAnywayText under -1043598410.
     */
    private var moveAnywayLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-1043598410,
            false,
            { scope: `as`, composer: n, changed: Int -> moveAnywayText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    /**
     * Forwards to cancelMoveText under 181410911.
     */
    private var cancelMoveLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(181410911,
            false,
            { scope: `as`, composer: n, changed: Int -> cancelMoveText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    /**
     * A Function2 forwarding to blinkOriginalsLabel under -1477853604.
     */
    private var blinkOriginalsLambda: Function2<n, Int, Unit> = androidx.compose.d.d.g.a(-1477853604,
            false, { composer: n, changed: Int -> blinkOriginalsLabel(composer, changed) }) as Function2<n, Int, Unit>

    /**
     * Two-parameter body for -456733259 that emits New folder name. The comma after the last
     * argument is a Kotlin trailing comma and changes nothing.
     */
    private fun newFolderNameText(composer: n, changed: Int) {
        q.a(composer, "C2309@150611L23:ProcessingScreen.kt#omv17a")
        // Worked case: changed = 3 masks to 3, so the body runs with second argument 1; changed =
        // 2 takes the else branch.
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(-456733259, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-456733259.<anonymous> (ProcessingScreen.kt:2309)")
            }
            aK.a(
                    "New folder name",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Rename under -21115982, without the trailing ellipsis that the Rename… bodies have.
     */
    private fun renameText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2319@151136L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-21115982, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-21115982.<anonymous> (ProcessingScreen.kt:2319)")
            }
            aK.a(
                    "Rename",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * The cancelText that takes an as scope; another cancelText below takes RowScope and Composer,
     * and Kotlin chooses between them by argument types. This one traces -1578079653.
     */
    private fun cancelText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2320@151210L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1578079653, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1578079653.<anonymous> (ProcessingScreen.kt:2320)")
            }
            aK.a(
                    "Cancel",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Rename under 342337783, the same output as renameText; only the traced integer
     * differs.
     */
    private fun renameConfirmText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2371@153661L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(342337783, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$342337783.<anonymous> (ProcessingScreen.kt:2371)")
            }
            aK.a(
                    "Rename",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Close under 1007505600.
     */
    private fun closeText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2373@153773L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1007505600, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1007505600.<anonymous> (ProcessingScreen.kt:2373)")
            }
            aK.a(
                    "Close",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Cancel under 411985657.
     */
    private fun cancelConfirmText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2378@153967L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(411985657, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$411985657.<anonymous> (ProcessingScreen.kt:2378)")
            }
            aK.a(
                    "Cancel",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun closeRecalibrateText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2466@158767L33:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1320243252, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1320243252.<anonymous> (ProcessingScreen.kt:2466)")
            }
            aK.a(
                    "Close — I'll re-calibrate",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Organize by panel under -1749714723.
     */
    private fun organizeByPanelText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2468@158928L25:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1749714723, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1749714723.<anonymous> (ProcessingScreen.kt:2468)")
            }
            aK.a(
                    "Organize by panel",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Close under -453733763.
     */
    private fun closeOrganizeText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2469@159035L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-453733763, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-453733763.<anonymous> (ProcessingScreen.kt:2469)")
            }
            aK.a(
                    "Close",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Move anyway under -1043598410.
     */
    private fun moveAnywayText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2475@159255L19:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1043598410, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1043598410.<anonymous> (ProcessingScreen.kt:2475)")
            }
            aK.a(
                    "Move anyway",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Cancel under 181410911.
     */
    private fun cancelMoveText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2477@159404L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(181410911, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$181410911.<anonymous> (ProcessingScreen.kt:2477)")
            }
            aK.a(
                    "Cancel",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Merge under -948636573. mergeButtonLambda and mergeComposable carry the same integer.
     */
    private fun mergeText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2539@162460L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-948636573, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-948636573.<anonymous> (ProcessingScreen.kt:2539)")
            }
            aK.a(
                    "Merge",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Close under -2033976724.
     */
    private fun closeMergeText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2541@162562L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-2033976724, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-2033976724.<anonymous> (ProcessingScreen.kt:2541)")
            }
            aK.a(
                    "Close",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Cancel under 450317029.
     */
    private fun cancelMergeText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2546@162745L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(450317029, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$450317029.<anonymous> (ProcessingScreen.kt:2546)")
            }
            aK.a(
                    "Cancel",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Close under -608613716; closeLinkButtonLambda and closeLinkComposable carry that
     * integer.
     */
    private fun closeDialogText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2590@164884L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-608613716, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-608613716.<anonymous> (ProcessingScreen.kt:2590)")
            }
            aK.a(
                    "Close",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Cancel under -1179582427.
     */
    private fun cancelDialogText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2595@165076L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1179582427, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1179582427.<anonymous> (ProcessingScreen.kt:2595)")
            }
            aK.a(
                    "Cancel",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Link… under 497441091.
     */
    private fun linkText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2631@166961L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(497441091, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$497441091.<anonymous> (ProcessingScreen.kt:2631)")
            }
            aK.a(
                    "Link…",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Two-parameter body that uses the mask-3 test and emits Unlink under -103466144.
     */
    private fun unlinkText(composer: n, changed: Int) {
        q.a(composer, "C2646@168055L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(-103466144, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-103466144.<anonymous> (ProcessingScreen.kt:2646)")
            }
            aK.a(
                    "Unlink",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Two-parameter body that emits calibrate anyway in lower case, with a style in position 18.
     * Its last integer is written 0x01fffe, the same value as the 131070 used elsewhere.
     */
    private fun calibrateAnywayText(composer: n, changed: Int) {
        q.a(composer, "C2679@170127L10,2679@170080L68:ProcessingScreen.kt#omv17a")
        // Worked case: changed = 6 masks to 2 (6 and 3), so the first argument is false; changed =
        // 7 masks to 3, so it is true.
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(1576847336, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1576847336.<anonymous> (ProcessingScreen.kt:2679)")
            }
            aK.a(
                    "calibrate anyway",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    G.a.b(composer, 6).l(),
                    composer,
                    6,
                    0,
                    0x01fffe,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Holds the hoisted `@Composable` lambdas that render ProcessingScreen's button and dialog labels.
     */

    private var cancelButtonComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-857265653, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.renderCancelButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Built with composableLambdaInstance(key, tracked, block) from the Compose runtime. The key
     * and block are fixed here, and tracked = false means the instance does not record the scopes
     * that invoke it for later invalidation, which suits a block that is never replaced. Forwards
     * to renderCancelButtonAlt.
     */
    private var cancelButtonAltComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-852302375, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.renderCancelButtonAlt(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Forwards to renderDismissAllButton under 2020775701, the integer dismissAllButtonLambda also
     * uses.
     */
    private var dismissAllComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2020775701, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.renderDismissAllButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Forwards to rescanLabel2, the Rescan body, under 1984107964.
     */
    private var rescanLabelComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1984107964, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.rescanLabel2(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Forwards to mergeButton under -948636573; mergeText traces that integer.
     */
    private var mergeComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-948636573, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.mergeButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Forwards to closeMergeButton under -2033976724.
     */
    private var closeMergeComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2033976724, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.closeMergeButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Forwards to cancelMergeButton under 450317029, the integer cancelMergeText traces.
     */
    private var reviewComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(450317029, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.cancelMergeButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Forwards to closeLinkButton under -608613716.
     */
    private var closeLinkComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-608613716, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.closeLinkButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Forwards to cancelLinkButton under -1179582427.
     */
    private var cancelLinkComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1179582427, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.cancelLinkButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Forwards to linkButton under 497441091.
     */
    private var linkComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(497441091, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.linkButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    /**
     * A Function2 over Composer and Int only; it forwards to unlinkButton.
     */
    private var unlinkComposable: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-103466144, false) { composer: Composer, changed: Int -> this.unlinkButton(composer, changed) } as Function2<Composer, Int, Unit>

    /**
     * A Function2 forwarding to calibrateAnywayButton under 1576847336.
     */
    private var calibrateAnywayComposable: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1576847336, false) { composer: Composer, changed: Int -> this.calibrateAnywayButton(composer, changed) } as Function2<Composer, Int, Unit>

    /**
     * Forwards to queueFlatsText, defined just below with matching RowScope and Composer
     * parameters.
     */
    private var queueFlatsComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1809878586, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.queueFlatsText(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Forwards to chooseText under 172281880.
     */
    private var chooseComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(172281880, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.chooseText(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    /**
     * A Function2 forwarding to browseFileText.
     */
    private var browseFileComposable: Function2<Composer, Int, Unit> =
        composableLambdaInstance(319880398, false) { composer: Composer, changed: Int -> this.browseFileText(composer, changed) } as Function2<Composer, Int, Unit>

    /**
     * A Function2 forwarding to clearOverrideText.
     */
    private var clearOverrideComposable: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1399855968, false) { composer: Composer, changed: Int -> this.clearOverrideText(composer, changed) } as Function2<Composer, Int, Unit>

    /**
     * Another Function2 under -1477853604 forwarding to blinkOriginalsLabel, typed with Composer
     * rather than n.
     */
    private var AdoptLayoutSlot: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1477853604, false) { composer: Composer, changed: Int -> this.blinkOriginalsLabel(composer, changed) } as Function2<Composer, Int, Unit>

    /**
     * Uses the Compose runtime's named calls. sourceInformation records the location string,
     * shouldExecute decides whether to run, traceEventStart and traceEventEnd bracket the work
     * while tracing is on, and skipToGroupEnd is the skip branch. Emits Queue flats….
     */
    private fun queueFlatsText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        // Recorded before the decision so tooling can locate this group whichever branch is taken.
        sourceInformation(composer, "C2707@172275L20:ProcessingScreen.kt#omv17a")
        // 17 is 0x11. changed = 16 gives parametersChanged = false, which lets shouldExecute allow
        // a skip; changed = 17 gives true. The flags argument, changed and 1, is 1 or 0.
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(1809878586, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1809878586.<anonymous> (ProcessingScreen.kt:2707)")
            }
            // Material 3 Text is given only the string, so colour, size and style come from the
            // theme defaults in effect.
            Text("Queue flats…")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // skipToGroupEnd moves the composer past this group without running the body, so the
            // previously emitted Text stays as it was.
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Emits Choose… under 172281880, with the same control flow as queueFlatsText.
     */
    private fun chooseText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C2761@175886L15:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(172281880, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$172281880.<anonymous> (ProcessingScreen.kt:2761)")
            }
            Text("Choose…")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * No scope parameter, so the test masks changed with 3: changed = 2 gives false, and 0, 1 or 3
     * give true. Emits Browse for a file….
     */
    private fun browseFileText(composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C2802@179238L26:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(319880398, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$319880398.<anonymous> (ProcessingScreen.kt:2802)")
            }
            Text("Browse for a file…")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Emits Clear override (back to the rules); the parentheses are part of the string.
     */
    private fun clearOverrideText(composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C2808@179664L42:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1399855968, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1399855968.<anonymous> (ProcessingScreen.kt:2808)")
            }
            Text("Clear override (back to the rules)")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Emits Review… under -1071059779. removeSubsTextLambda routes that same integer to
     * removeSubsText.
     */
    private fun reviewText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C2896@186691L38:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1071059779, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1071059779.<anonymous> (ProcessingScreen.kt:2896)")
            }
            Text("Review…")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * The one body using the named calls that sets a colour. MaterialTheme.colorScheme.error is
     * read from the current theme each time the body runs, so a theme change reaches this text on
     * its next run.
     */
    private fun removeArchivedSubsText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3040@198699L11,3040@198648L69:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-14147923, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-14147923.<anonymous> (ProcessingScreen.kt:3040)")
            }
            Text("Remove archived subs", color = MaterialTheme.colorScheme.error)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Emits Restore under 552147763.
     */
    private fun restoreText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3068@201054L15:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(552147763, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$552147763.<anonymous> (ProcessingScreen.kt:3068)")
            }
            Text("Restore")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * The RowScope overload of cancelText. It traces 910143179 and draws Cancel with Text.
     */
    private fun cancelText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3173@208392L14:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(910143179, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$910143179.<anonymous> (ProcessingScreen.kt:3173)")
            }
            Text("Cancel")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Emits Scan for subs under -778049978.
     */
    private fun scanForSubsText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3239@213150L21:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-778049978, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-778049978.<anonymous> (ProcessingScreen.kt:3239)")
            }
            Text("Scan for subs")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Emits Add folder… under -966556497.
     */
    private fun addFolderText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3242@213425L19:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-966556497, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-966556497.<anonymous> (ProcessingScreen.kt:3242)")
            }
            Text("Add folder…")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Emits remove in lower case under -1373661351.
     */
    private fun removeText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3249@214069L14:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1373661351, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1373661351.<anonymous> (ProcessingScreen.kt:3249)")
            }
            Text("remove")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Emits Select all under -362746973.
     */
    private fun selectAllText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3297@218169L18:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-362746973, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-362746973.<anonymous> (ProcessingScreen.kt:3297)")
            }
            Text("Select all")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Emits Select none under -1631585716.
     */
    private fun selectNoneText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3298@218315L19:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1631585716, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1631585716.<anonymous> (ProcessingScreen.kt:3298)")
            }
            Text("Select none")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Emits Archive these subs under -1031831994.
     */
    private fun archiveSubsText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3329@221719L26:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1031831994, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1031831994.<anonymous> (ProcessingScreen.kt:3329)")
            }
            Text("Archive these subs")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Emits Show script under -693129870.
     */
    private fun showScriptText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3370@225198L19:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-693129870, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-693129870.<anonymous> (ProcessingScreen.kt:3370)")
            }
            Text("Show script")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Emits Blink first under -1067765480.
     */
    private fun blinkFirstText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3480@231275L19:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1067765480, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1067765480.<anonymous> (ProcessingScreen.kt:3480)")
            }
            Text("Blink first")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Emits Build without blinking under 49177553. abandonJobSlot and rowSlot carry the same
     * integer.
     */
    private fun buildWithoutBlinkingText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3489@232062L30:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(49177553, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$49177553.<anonymous> (ProcessingScreen.kt:3489)")
            }
            Text("Build without blinking")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Emits Cancel under -712669958.
     */
    private fun cancelBlinkDialogText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3490@232144L14:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-712669958, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-712669958.<anonymous> (ProcessingScreen.kt:3490)")
            }
            Text("Cancel")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Two-parameter body that emits Blink the flat subs first?. changed = 2 masks to 2, so
     * shouldExecute is told nothing changed.
     */
    private fun blinkFlatSubsQuestionText(composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3458@230103L34:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(691050545, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$691050545.<anonymous> (ProcessingScreen.kt:3458)")
            }
            Text("Blink the flat subs first?")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    // This file is an excerpt of a larger object of composable lambdas for the processing screen.
    // It holds the lambda fields for the blink, dropdown, cancel, save and label entries.
    // Members of the object used here that are declared elsewhere:
    // private fun renderAbandonRemoteJobButton(scope: `as`, composer: n, changed: Int)
    // private fun renderCollectButton(scope: `as`, composer: n, changed: Int)
    // private fun renderDismissButtonThird(scope: `as`, composer: n, changed: Int)
    // private fun removeItemLabel(scope: `as`, composer: n, changed: Int)
    // private fun rescanLabel2(scope: `as`, composer: n, changed: Int)
    // private fun statusHintLabel(scope: c, composer: n, changed: Int)
    // private fun scanForSubsText(scope: `as`, composer: n, changed: Int)
    // private fun removeText(scope: `as`, composer: n, changed: Int)
    // private fun selectAllText(scope: `as`, composer: n, changed: Int)
    // private fun selectNoneText(scope: `as`, composer: n, changed: Int)
    // private fun archiveSubsText(scope: `as`, composer: n, changed: Int)
    // private fun showScriptText(scope: `as`, composer: n, changed: Int)
    // private fun blinkFirstText(scope: `as`, composer: n, changed: Int)
    // private fun buildWithoutBlinkingText(scope: `as`, composer: n, changed: Int)
    // private fun cancelBlinkDialogText(scope: `as`, composer: n, changed: Int)
    val `lambda$1040648180`: Function3<`as`, n, Int, Unit> = g.a(1040648180, false) { scope: `as`, composer: n, changed: Int ->
        renderAbandonRemoteJobButton(scope, composer, changed)
    }

    /**
     * Routes to renderCollectButton, so the choice between Collecting… and Collect now also
     * reaches callers through this val.
     */
    val `lambda$-1985062514`: Function3<`as`, n, Int, Unit> = g.a(-1985062514, false) { scope: `as`, composer: n, changed: Int ->
        renderCollectButton(scope, composer, changed)
    }

    /**
     * Routes to renderDismissButtonThird under 1013654149.
     */
    val `lambda$1013654149`: Function3<`as`, n, Int, Unit> = g.a(1013654149, false) { scope: `as`, composer: n, changed: Int ->
        renderDismissButtonThird(scope, composer, changed)
    }

    /**
     * Routes to removeItemLabel under 1970422094.
     */
    val `lambda$1970422094`: Function3<`as`, n, Int, Unit> = g.a(1970422094, false) { scope: `as`, composer: n, changed: Int ->
        removeItemLabel(scope, composer, changed)
    }

    /**
     * Routes to rescanLabel2 under 1984107964.
     */
    val `lambda$1984107964`: Function3<`as`, n, Int, Unit> = g.a(1984107964, false) { scope: `as`, composer: n, changed: Int ->
        rescanLabel2(scope, composer, changed)
    }

    /**
     * Keeps the c receiver type. The lambda parameter is named innerScope but is passed straight
     * through.
     */
    val `lambda$1987753919`: Function3<c, n, Int, Unit> = g.a(1987753919, false) { innerScope: c, composer: n, changed: Int ->
        statusHintLabel(innerScope, composer, changed)
    }

    /**
     * Routes to scanForSubsText under -778049978.
     */
    val `lambda$-778049978`: Function3<`as`, n, Int, Unit> = g.a(-778049978, false) { scope: `as`, composer: n, changed: Int ->
        scanForSubsText(scope, composer, changed)
    }

    /**
     * Routes to removeText under -1373661351.
     */
    val `lambda$-1373661351`: Function3<`as`, n, Int, Unit> = g.a(-1373661351, false) { scope: `as`, composer: n, changed: Int ->
        removeText(scope, composer, changed)
    }

    /**
     * Routes to selectAllText under -362746973.
     */
    val `lambda$-362746973`: Function3<`as`, n, Int, Unit> = g.a(-362746973, false) { scope: `as`, composer: n, changed: Int ->
        selectAllText(scope, composer, changed)
    }

    /**
     * Routes to selectNoneText under -1631585716.
     */
    val `lambda$-1631585716`: Function3<`as`, n, Int, Unit> = g.a(-1631585716, false) { scope: `as`, composer: n, changed: Int ->
        selectNoneText(scope, composer, changed)
    }

    /**
     * Routes to archiveSubsText under -1031831994.
     */
    val `lambda$-1031831994`: Function3<`as`, n, Int, Unit> = g.a(-1031831994, false) { scope: `as`, composer: n, changed: Int ->
        archiveSubsText(scope, composer, changed)
    }

    /**
     * Routes to showScriptText under -693129870.
     */
    val `lambda$-693129870`: Function3<`as`, n, Int, Unit> = g.a(-693129870, false) { scope: `as`, composer: n, changed: Int ->
        showScriptText(scope, composer, changed)
    }

    /**
     * Routes to blinkFirstText under -1067765480.
     */
    val `lambda$-1067765480`: Function3<`as`, n, Int, Unit> = g.a(-1067765480, false) { scope: `as`, composer: n, changed: Int ->
        blinkFirstText(scope, composer, changed)
    }

    /**
     * Routes to buildWithoutBlinkingText under 49177553.
     */
    val `lambda$49177553`: Function3<`as`, n, Int, Unit> = g.a(49177553, false) { scope: `as`, composer: n, changed: Int ->
        buildWithoutBlinkingText(scope, composer, changed)
    }

    /**
     * Routes to cancelBlinkDialogText under -712669958.
     */
    val `lambda$-712669958`: Function3<`as`, n, Int, Unit> = g.a(-712669958, false) { scope: `as`, composer: n, changed: Int ->
        cancelBlinkDialogText(scope, composer, changed)
    }

    /**
     * This val holds its body inline instead of calling a named function. The body follows the
     * same sequence and emits ▾.
     */
    val `lambda$1415763983`: Function3<`as`, n, Int, Unit> = g.a(1415763983, false) { scope: `as`, composer: n, changed: Int ->
        q.a(composer, "C3526@233972L9:ProcessingScreen.kt#omv17a")
        // Worked case: changed = 0 masks to 0, which is not 16, so the body runs with second
        // argument 0.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1415763983, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1415763983.<anonymous> (ProcessingScreen.kt:3526)")
            }
            aK.a("▾", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline two-parameter body that emits Blink Inbox. The call is split over two source lines
     * but is the same 22-argument call.
     */
    val `lambda$1561002483`: Function2<n, Int, Unit> = g.a(1561002483, false) { composer: n, changed: Int ->
        q.a(composer, "C3531@234148L19:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(1561002483, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1561002483.<anonymous> (ProcessingScreen.kt:3531)")
            }
            aK.a("Blink Inbox", null, 0L, null, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline two-parameter body that emits Blink originals… under -1477853604.
     */
    val `lambda$-1477853604`: Function2<n, Int, Unit> = g.a(-1477853604, false) { composer: n, changed: Int ->
        q.a(composer, "C3536@234368L24:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(-1477853604, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1477853604.<anonymous> (ProcessingScreen.kt:3536)")
            }
            aK.a("Blink originals…", null, 0L, null, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline two-parameter body that emits Blink calibrated… under -704811653.
     */
    val `lambda$-704811653`: Function2<n, Int, Unit> = g.a(-704811653, false) { composer: n, changed: Int ->
        q.a(composer, "C3541@234624L25:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(-704811653, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-704811653.<anonymous> (ProcessingScreen.kt:3541)")
            }
            aK.a("Blink calibrated…", null, 0L, null, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline body that emits Blink under 1862595628.
     */
    val `lambda$1862595628`: Function3<`as`, n, Int, Unit> = g.a(1862595628, false) { scope: `as`, composer: n, changed: Int ->
        q.a(composer, "C3571@236187L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1862595628, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1862595628.<anonymous> (ProcessingScreen.kt:3571)")
            }
            aK.a("Blink", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline body that emits Choose… under 1707467872.
     */
    val `lambda$1707467872`: Function3<`as`, n, Int, Unit> = g.a(1707467872, false) { scope: `as`, composer: n, changed: Int ->
        q.a(composer, "C3607@238603L15:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1707467872, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1707467872.<anonymous> (ProcessingScreen.kt:3607)")
            }
            aK.a("Choose…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline body for 160475581. It fills position 18 with G.a.b(composer, 6).l() and so ends with
     * 131070 rather than 262142.
     */
    val `lambda$160475581`: Function2<n, Int, Unit> = g.a(160475581, false) { composer: n, changed: Int ->
        q.a(composer, "C3642@241326L10,3642@241250L97:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(160475581, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$160475581.<anonymous> (ProcessingScreen.kt:3642)")
            }
            aK.a("no master bias or dark-flat known in this rig", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, G.a.b(composer, 6).l(), composer, 6, 0, 131070)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline two-parameter body that emits Clear (back to the rules) under 220814822.
     */
    val `lambda$220814822`: Function2<n, Int, Unit> = g.a(220814822, false) { composer: n, changed: Int ->
        q.a(composer, "C3649@241584L33:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(220814822, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$220814822.<anonymous> (ProcessingScreen.kt:3649)")
            }
            aK.a("Clear (back to the rules)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline body that emits ▲ Move to library under -1624935728.
     */
    val `lambda$-1624935728`: Function3<`as`, n, Int, Unit> = g.a(-1624935728, false) { scope: `as`, composer: n, changed: Int ->
        q.a(composer, "C3854@256960L25:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1624935728, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1624935728.<anonymous> (ProcessingScreen.kt:3854)")
            }
            aK.a("▲ Move to library", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Same ▲ Move to library text as the previous body, traced instead as 1237080711.
     */
    val `lambda$1237080711`: Function3<`as`, n, Int, Unit> = g.a(1237080711, false) { scope: `as`, composer: n, changed: Int ->
        q.a(composer, "C3876@258820L25:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1237080711, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1237080711.<anonymous> (ProcessingScreen.kt:3876)")
            }
            aK.a("▲ Move to library", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline two-parameter body that emits leave blank to not state it, in lower case.
     */
    val `lambda$1989341466`: Function2<n, Int, Unit> = g.a(1989341466, false) { composer: n, changed: Int ->
        q.a(composer, "C4009@267659L35:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(1989341466, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1989341466.<anonymous> (ProcessingScreen.kt:4009)")
            }
            aK.a("leave blank to not state it", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline body that emits Save under 1506850806.
     */
    val `lambda$1506850806`: Function3<`as`, n, Int, Unit> = g.a(1506850806, false) { scope: `as`, composer: n, changed: Int ->
        q.a(composer, "C4090@272222L12:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1506850806, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1506850806.<anonymous> (ProcessingScreen.kt:4090)")
            }
            aK.a("Save", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Fills the third argument with G.a.a(composer, 6).w() and leaves position 18 null. Its last
     * integer, 262138, is 0x3FFFE minus 0x4.
     */
    val `lambda$-1530926601`: Function3<`as`, n, Int, Unit> = g.a(-1530926601, false) { scope: `as`, composer: n, changed: Int ->
        q.a(composer, "C4098@272645L11,4098@272598L65:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1530926601, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1530926601.<anonymous> (ProcessingScreen.kt:4098)")
            }
            aK.a("Clear annotation", null, G.a.a(composer, 6).w(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262138)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline body that emits Cancel under 1521762588.
     */
    val `lambda$1521762588`: Function3<`as`, n, Int, Unit> = g.a(1521762588, false) { scope: `as`, composer: n, changed: Int ->
        q.a(composer, "C4100@272734L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1521762588, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1521762588.<anonymous> (ProcessingScreen.kt:4100)")
            }
            aK.a("Cancel", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline body that emits Rename… under -1412185452.
     */
    val `lambda$-1412185452`: Function3<`as`, n, Int, Unit> = g.a(-1412185452, false) { scope: `as`, composer: n, changed: Int ->
        q.a(composer, "C4222@279661L15:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1412185452, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1412185452.<anonymous> (ProcessingScreen.kt:4222)")
            }
            aK.a("Rename…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline body that emits New rig folder… under -1668086069.
     */
    val `lambda$-1668086069`: Function3<`as`, n, Int, Unit> = g.a(-1668086069, false) { scope: `as`, composer: n, changed: Int ->
        q.a(composer, "C4223@279795L23:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1668086069, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1668086069.<anonymous> (ProcessingScreen.kt:4223)")
            }
            aK.a("New rig folder…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline body that emits Rescan under 1939186786.
     */
    val `lambda$1939186786`: Function3<`as`, n, Int, Unit> = g.a(1939186786, false) { scope: `as`, composer: n, changed: Int ->
        q.a(composer, "C4226@280082L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1939186786, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1939186786.<anonymous> (ProcessingScreen.kt:4226)")
            }
            aK.a("Rescan", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline two-parameter body. Its style comes from G.a.b(composer, 6).k() rather than .l(), and
     * it still ends with 131070.
     */
    val `lambda$1528434490`: Function2<n, Int, Unit> = g.a(1528434490, false) { composer: n, changed: Int ->
        q.a(composer, "C4252@281950L10,4252@281885L87:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(1528434490, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1528434490.<anonymous> (ProcessingScreen.kt:4252)")
            }
            aK.a("Match flats on rotator angle (±1°)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, G.a.b(composer, 6).k(), composer, 6, 0, 131070)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Inline body that emits Make primary under 1017555746.
     */
    val `lambda$1017555746`: Function3<`as`, n, Int, Unit> = g.a(1017555746, false) { scope: `as`, composer: n, changed: Int ->
        q.a(composer, "C4315@286046L20:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1017555746, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1017555746.<anonymous> (ProcessingScreen.kt:4315)")
            }
            aK.a("Make primary", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    // Composable lambda slots of the processing screen, and the bodies of its label and button texts.
    val DefaultLabelContent: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            824580054,
            false,
            ::activeProjectsHeader,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * ::startLabel inside the object is a reference bound to the object itself, passed straight to
     * g.a. The comma after it is an allowed trailing comma.
     */
    val FolderNameSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -152067084,
            false,
            ::startLabel,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Routes to cancelLabel2, the Cancel body under -334508795.
     */
    val OffsetSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -334508795,
            false,
            ::cancelLabel2,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Routes to stackAllActiveLabel under 979835744.
     */
    val GainModeSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            979835744,
            false,
            ::stackAllActiveLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Routes to ellipsisLabel under -1771258827.
     */
    val StatusSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1771258827,
            false,
            ::ellipsisLabel,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Routes to the two-argument renameLabel under -2026531221.
     */
    val RejectedSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -2026531221,
            false,
            ::renameLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Routes to blinkInboxLabel under 1561002483.
     */
    val ProcessingCancelSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1561002483,
            false,
            ::blinkInboxLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Routes to blinkOriginalsLabel under -1477853604.
     */
    val AdoptLayoutSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1477853604,
            false,
            ::blinkOriginalsLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Routes to blinkCalibratedLabel under -704811653.
     */
    val NotNowSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -704811653,
            false,
            ::blinkCalibratedLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Routes to blinkLabel under 1862595628.
     */
    val ApplySlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1862595628,
            false,
            ::blinkLabel,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Routes to chooseLabel under 1707467872.
     */
    val ApplyGainSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1707467872,
            false,
            ::chooseLabel,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Routes to noMasterBiasLabel under 160475581.
     */
    val ApplyStatusSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            160475581,
            false,
            ::noMasterBiasLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Routes to clearBackToRulesLabel under 220814822.
     */
    val ApplyOptionSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            220814822,
            false,
            ::clearBackToRulesLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Routes to moveToLibraryUpLabel under -1624935728.
     */
    val RestoreSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1624935728,
            false,
            ::moveToLibraryUpLabel,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Routes to moveToLibraryLabel under 1237080711.
     */
    val CancelDialogSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1237080711,
            false,
            ::moveToLibraryLabel,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Routes to leaveBlankHintLabel under 1989341466.
     */
    val ApplyAndStackSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1989341466,
            false,
            ::leaveBlankHintLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Routes to saveLabel under 1506850806.
     */
    val CancelConfirmSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1506850806,
            false,
            ::saveLabel,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Body for 1254562839, with its parameters split over lines. The sequence matches the other
     * bodies, and it emits Cancel.
     */
    private fun ProcessingCancelButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4423@292020L14:ProcessingScreen.kt#omv17a")
        // Written without parentheses, this still reads (changed and 0x11) != 16, because Kotlin's
        // infix and binds tighter than !=. changed = 16 therefore still gives false.
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                // ${"$"} and ${'$'} each insert a literal dollar sign, so this string has the same
                // text as the \$ escapes used in the other bodies.
                q.a(
                    1254562839,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}1254562839.<anonymous> (ProcessingScreen.kt:4423)",
                )
            }
            aK.a("Cancel", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Two-parameter body for 1916130605 that emits Folder name.
     */
    private fun FolderNameLabel(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4413@291136L19:ProcessingScreen.kt#omv17a")
        // Parsed as (changed and 3) != 2 by the same precedence rule. changed = 2 or 6 masks to 2
        // and gives false; changed = 7 masks to 3 and gives true.
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    1916130605,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}1916130605.<anonymous> (ProcessingScreen.kt:4413)",
                )
            }
            aK.a("Folder name", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Adopt managed layout… under 529456324.
     */
    private fun AdoptManagedLayoutText(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4446@293394L29:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    529456324,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}529456324.<anonymous> (ProcessingScreen.kt:4446)",
                )
            }
            aK.a("Adopt managed layout…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Not now under 1147730320.
     */
    private fun NotNowButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4513@297287L15:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    1147730320,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}1147730320.<anonymous> (ProcessingScreen.kt:4513)",
                )
            }
            aK.a("Not now", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Two-parameter body that emits Default offset under -1057471910.
     */
    private fun DefaultOffsetText(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4542@298938L22:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1057471910,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-1057471910.<anonymous> (ProcessingScreen.kt:4542)",
                )
            }
            aK.a("Default offset", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Two-parameter body that emits not stated under -807370631. Unlike most calls, it puts 1 in
     * the 15th argument and 24576 in the 21st.
     */
    private fun NotStatedOffsetText(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4543@298996L32:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    -807370631,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-807370631.<anonymous> (ProcessingScreen.kt:4543)",
                )
            }
            // The last integer, 245758, is 0x3FFFE minus 0x4000 (16384). CompletedText,
            // RejectedText and NotStatedReadoutModeText use the same three values.
            aK.a("not stated", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 6, 24576, 245758)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Two-parameter body that emits Default readout mode under -843299695.
     */
    private fun DefaultReadoutModeText(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4548@299254L28:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    -843299695,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-843299695.<anonymous> (ProcessingScreen.kt:4548)",
                )
            }
            aK.a("Default readout mode", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Two-parameter body that emits not stated under -1014139152, with the same call as
     * NotStatedOffsetText.
     */
    private fun NotStatedReadoutModeText(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4549@299318L32:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1014139152,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-1014139152.<anonymous> (ProcessingScreen.kt:4549)",
                )
            }
            aK.a("not stated", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 6, 24576, 245758)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Apply under -1679417422.
     */
    private fun ApplyButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4565@300119L13:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1679417422,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-1679417422.<anonymous> (ProcessingScreen.kt:4565)",
                )
            }
            aK.a("Apply", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits the fixed string 1 = HighGainMode16BIT; nothing here relates the number in the text to
     * any setting.
     */
    private fun HighGainModeText(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4596@301935L29:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    1246941646,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}1246941646.<anonymous> (ProcessingScreen.kt:4596)",
                )
            }
            aK.a("1 = HighGainMode16BIT", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Apply under -16705099.
     */
    private fun ApplyGainButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4604@302357L13:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -16705099,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-16705099.<anonymous> (ProcessingScreen.kt:4604)",
                )
            }
            aK.a("Apply", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Two-parameter body that emits Completed, with 1 in the 15th argument, 24576 in the 21st and
     * 245758 last.
     */
    private fun CompletedText(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4656@305442L49:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    -2045340904,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-2045340904.<anonymous> (ProcessingScreen.kt:4656)",
                )
            }
            aK.a("Completed", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 6, 24576, 245758)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Apply under 866748177.
     */
    private fun ApplyStatusButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4677@306576L13:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    866748177,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}866748177.<anonymous> (ProcessingScreen.kt:4677)",
                )
            }
            aK.a("Apply", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Two-parameter body that emits rejected in lower case, with the same trailing values as
     * CompletedText.
     */
    private fun RejectedText(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4700@308176L30:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1852069932,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-1852069932.<anonymous> (ProcessingScreen.kt:4700)",
                )
            }
            aK.a("rejected", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 6, 24576, 245758)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Apply under -95563589. It is one of four Apply bodies that differ only in the traced
     * integer.
     */
    private fun ApplyOptionButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4714@309002L13:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -95563589,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-95563589.<anonymous> (ProcessingScreen.kt:4714)",
                )
            }
            aK.a("Apply", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Restore under -394699015.
     */
    private fun RestoreButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4845@316818L15:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -394699015,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-394699015.<anonymous> (ProcessingScreen.kt:4845)",
                )
            }
            aK.a("Restore", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Cancel under 1162120101.
     */
    private fun CancelDialogButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C5005@326494L14:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    1162120101,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}1162120101.<anonymous> (ProcessingScreen.kt:5005)",
                )
            }
            aK.a("Cancel", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Apply and stack under -2010022702.
     */
    private fun ApplyAndStackButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C5007@326636L23:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -2010022702,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-2010022702.<anonymous> (ProcessingScreen.kt:5007)",
                )
            }
            aK.a("Apply and stack", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Emits Cancel under -1734684987.
     */
    private fun CancelConfirmButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C5075@330547L14:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1734684987,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-1734684987.<anonymous> (ProcessingScreen.kt:5075)",
                )
            }
            aK.a("Cancel", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    // Composable lambda singletons for the processing screen's buttons and labels.
    // Cached composable lambda instances; each wraps a content function under its Compose group key.
    private var scopedContentNeg2116301776Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -2116301776, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContentNeg2116301776(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * A two-parameter instance under -1477853604 forwarding to slotContentNeg1477853604.
     */
    private var slotContentNeg1477853604Lambda: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1477853604, false,
            { composer: androidx.compose.d.n, changed: Int -> slotContentNeg1477853604(composer, changed) }
        ) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * Forwards to scopedContentNeg1530926601 under -1530926601.
     */
    private var scopedContentNeg1530926601Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1530926601, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContentNeg1530926601(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * Forwards to scopedContent1521762588 under 1521762588.
     */
    private var scopedContent1521762588Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1521762588, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContent1521762588(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var scopedContentNeg1412185452Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1412185452, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContentNeg1412185452(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var scopedContentNeg1668086069Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1668086069, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContentNeg1668086069(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var scopedContent1939186786Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1939186786, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContent1939186786(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * A two-parameter instance forwarding to slotContent1528434490 under 1528434490.
     */
    private var slotContent1528434490Lambda: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1528434490, false,
            { composer: androidx.compose.d.n, changed: Int -> slotContent1528434490(composer, changed) }
        ) as Function2<androidx.compose.d.n, Int, Unit>
    private var scopedContent1017555746Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1017555746, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContent1017555746(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var scopedContent1254562839Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1254562839, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContent1254562839(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var scopedContent529456324Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            529456324, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContent529456324(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var scopedContent1147730320Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1147730320, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContent1147730320(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var slotContentNeg1057471910Lambda: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1057471910, false,
            { composer: androidx.compose.d.n, changed: Int -> slotContentNeg1057471910(composer, changed) }
        ) as Function2<androidx.compose.d.n, Int, Unit>
    private var slotContentNeg807370631Lambda: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -807370631, false,
            { composer: androidx.compose.d.n, changed: Int -> slotContentNeg807370631(composer, changed) }
        ) as Function2<androidx.compose.d.n, Int, Unit>
    private var slotContentNeg843299695Lambda: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -843299695, false,
            { composer: androidx.compose.d.n, changed: Int -> slotContentNeg843299695(composer, changed) }
        ) as Function2<androidx.compose.d.n, Int, Unit>
    private var slotContentNeg1014139152Lambda: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1014139152, false,
            { composer: androidx.compose.d.n, changed: Int -> slotContentNeg1014139152(composer, changed) }
        ) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * Forwards to scopedContentNeg1679417422 under -1679417422.
     */
    private var scopedContentNeg1679417422Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1679417422, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContentNeg1679417422(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    @JvmStatic
    private fun continueLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        // The fully qualified name refers to the same q as the import at the top; the argument is
        // this body's location string.
        androidx.compose.d.q.a(composer, "C5078@330737L16:ProcessingScreen.kt#omv17a")
        // Worked case: changed = 17 masks to 17, which is not 16, so the body runs with second
        // argument 1.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -611860494, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-611860494.<anonymous> (ProcessingScreen.kt:5078)"
                )
            }

            aK.a(
                "Continue", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            // Reached when composer.a returns false; nothing is emitted.
            composer.n()
        }

        // The explicit return Unit gives the same result as ending the Unit function without it.
        return Unit
    }

    /**
     * Emits Close under -1380175279.
     */
    @JvmStatic
    private fun closeLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5151@334411L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -1380175279, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1380175279.<anonymous> (ProcessingScreen.kt:5151)"
                )
            }

            aK.a(
                "Close", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Emits Cancel under 179945005. lambda45 routes that integer to cancelLabel3.
     */
    @JvmStatic
    private fun cancelLabelAtLine5307(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5307@346983L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    179945005, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$179945005.<anonymous> (ProcessingScreen.kt:5307)"
                )
            }

            aK.a(
                "Cancel", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Emits Cancel under -1928178480. lambda46 routes that integer to cancelLabel4.
     */
    @JvmStatic
    private fun cancelLabelAtLine5490(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5490@357453L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -1928178480, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1928178480.<anonymous> (ProcessingScreen.kt:5490)"
                )
            }

            aK.a(
                "Cancel", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Emits Measure under 606675287.
     */
    @JvmStatic
    private fun measureLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5550@360627L15:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    606675287, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$606675287.<anonymous> (ProcessingScreen.kt:5550)"
                )
            }

            aK.a(
                "Measure", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Emits Cancel under 1274057177.
     */
    @JvmStatic
    private fun measureCancelLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5552@360716L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    1274057177, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1274057177.<anonymous> (ProcessingScreen.kt:5552)"
                )
            }

            aK.a(
                "Cancel", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun stackLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5636@365120L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    912155188, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$912155188.<anonymous> (ProcessingScreen.kt:5636)"
                )
            }

            aK.a(
                "Stack", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Emits Cancel under 1325967429.
     */
    @JvmStatic
    private fun stackCancelLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5638@365207L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    1325967429, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1325967429.<anonymous> (ProcessingScreen.kt:5638)"
                )
            }

            aK.a(
                "Cancel", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Two-parameter body that emits Destination folder under -527454865, using the mask-3 test.
     */
    @JvmStatic
    private fun destinationFolderLabel(composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5610@363789L26:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -527454865, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-527454865.<anonymous> (ProcessingScreen.kt:5610)"
                )
            }

            aK.a(
                "Destination folder", null, 0L, null, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Emits Browse… under 2042168087.
     */
    @JvmStatic
    private fun destinationBrowseLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5616@364175L15:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    2042168087, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$2042168087.<anonymous> (ProcessingScreen.kt:5616)"
                )
            }

            aK.a(
                "Browse…", null, 0L, null, 0L, null, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Emits Reset stacking to defaults under -1283857692.
     */
    @JvmStatic
    private fun resetStackingLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6085@393483L34:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -1283857692, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1283857692.<anonymous> (ProcessingScreen.kt:6085)"
                )
            }

            aK.a(
                "Reset stacking to defaults", null, 0L, null, 0L, null, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Emits Copy settings from… under 1653079977.
     */
    @JvmStatic
    private fun copySettingsFromLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6114@395285L40:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    1653079977, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1653079977.<anonymous> (ProcessingScreen.kt:6114)"
                )
            }

            aK.a(
                "Copy settings from…", null, 0L, null, 0L, null, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Emits its reset-to-defaults text under -1736271572, with the same unstyled call and 262142
     * as the last integer.
     */
    @JvmStatic
    private fun resetToWbppDefaultsLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6270@404738L30:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -1736271572, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1736271572.<anonymous> (ProcessingScreen.kt:6270)"
                )
            }

            aK.a(
                "Reset to WBPP defaults", null, 0L, null, 0L, null, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * The argument list wraps over three source lines; it emits Reset image calibration to
     * defaults under 476974425 and still ends with 262142.
     */
    @JvmStatic
    private fun resetImageCalibrationLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6525@420597L43:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    476974425, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$476974425.<anonymous> (ProcessingScreen.kt:6525)"
                )
            }

            aK.a(
                "Reset image calibration to defaults", null, 0L, null, 0L,
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0,
                262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Emits Browse… under -160533513.
     */
    @JvmStatic
    private fun browseLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6568@423112L15:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -160533513, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-160533513.<anonymous> (ProcessingScreen.kt:6568)"
                )
            }

            aK.a(
                "Browse…", null, 0L, null, 0L, null, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Emits Clear under 71732601.
     */
    @JvmStatic
    private fun clearLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6569@423210L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    71732601, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$71732601.<anonymous> (ProcessingScreen.kt:6569)"
                )
            }

            aK.a(
                "Clear", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Emits All under -743416583.
     */
    @JvmStatic
    private fun allLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6679@431723L11:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -743416583, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-743416583.<anonymous> (ProcessingScreen.kt:6679)"
                )
            }

            aK.a(
                "All", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Emits None under -2011292304.
     */
    @JvmStatic
    private fun noneLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6680@431850L12:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -2011292304, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-2011292304.<anonymous> (ProcessingScreen.kt:6680)"
                )
            }

            aK.a(
                "None", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * Emits Cancel under -2036277586. This is the last body in the object and follows the same
     * sequence as the others.
     */
    @JvmStatic
    private fun selectionCancelLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6682@431977L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -2036277586, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-2036277586.<anonymous> (ProcessingScreen.kt:6682)"
                )
            }

            aK.a(
                "Cancel", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }
}
