package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.d.d.g
import androidx.compose.d.n
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

// Composable lambda instances cached under fixed keys; each one delegates to a content function of this object.
@Suppress("UNCHECKED_CAST")
object ProcessingScreenLambdas {

    /**
     * Every val in this object is built once, in declaration order, the first time the object is
     * touched, so reading any one entry builds all of them. The cast is checked only against the
     * Function3 interface, because generic type arguments are erased at run time. A wrong
     * parameter type would therefore fail with a ClassCastException where the lambda is invoked,
     * not here. This three-argument shape hands the scope, the composer and the changed value
     * straight to the content function, with nothing read or altered on the way.
     */
    val composableLambda15: Function3<`as`, n, Int, Unit> =
        g.a(528590974, false) { scope: `as`, composer: n, changed: Int ->
            removeAllLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * Two-argument shape: no scope parameter is taken, so this entry fits only where a
     * Function2<n, Int, Unit> is expected. It cannot stand in for one of the three-argument
     * entries, and they cannot stand in for it.
     */
    val DefaultLabelContent: Function2<n, Int, Unit> =
        g.a(824580054, false) { composer: n, changed: Int ->
            defaultLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * The integer key differs from every other key in this object. A new entry should take a
     * literal not already used here, so that no two entries share a key.
     */
    val FolderNameSlot: Function3<`as`, n, Int, Unit> =
        g.a(-152067084, false) { scope: `as`, composer: n, changed: Int ->
            startLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val OffsetSlot: Function3<`as`, n, Int, Unit> =
        g.a(-334508795, false) { scope: `as`, composer: n, changed: Int ->
            cancelLabel2(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val GainModeSlot: Function2<n, Int, Unit> =
        g.a(979835744, false) { composer: n, changed: Int ->
            stackAllActiveLabel(composer, changed)
        } as Function2<n, Int, Unit>

    val StatusSlot: Function3<`as`, n, Int, Unit> =
        g.a(-1771258827, false) { scope: `as`, composer: n, changed: Int ->
            ellipsisLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * RejectedSlot, ApplyStatusSlot and lambda21 call three different functions (rescanLabel,
     * rescanLabel2, rescanLabel3), each with its own key. Editing one of those functions leaves
     * the other two entries unchanged.
     */
    val RejectedSlot: Function2<n, Int, Unit> =
        g.a(-2026531221, false) { composer: n, changed: Int ->
            rescanLabel(composer, changed)
        } as Function2<n, Int, Unit>

    val rowSlot: Function3<`as`, n, Int, Unit> =
        g.a(49177553, false) { scope: `as`, composer: n, changed: Int ->
            rowSlotLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val trailingRowSlot: Function3<`as`, n, Int, Unit> =
        g.a(-712669958, false) { scope: `as`, composer: n, changed: Int ->
            trailingRowSlotLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val textSlot: Function2<n, Int, Unit> =
        g.a(691050545, false) { composer: n, changed: Int ->
            textSlotLabel(composer, changed)
        } as Function2<n, Int, Unit>

    val buttonRowSlot: Function3<`as`, n, Int, Unit> =
        g.a(1415763983, false) { scope: `as`, composer: n, changed: Int ->
            buttonRowSlotLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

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

    val ApplySlot: Function3<`as`, n, Int, Unit> =
        g.a(1862595628, false) { scope: `as`, composer: n, changed: Int ->
            blinkLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val ApplyGainSlot: Function3<`as`, n, Int, Unit> =
        g.a(1707467872, false) { scope: `as`, composer: n, changed: Int ->
            chooseLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val ApplyStatusSlot: Function2<n, Int, Unit> =
        g.a(160475581, false) { composer: n, changed: Int ->
            rescanLabel2(composer, changed)
        } as Function2<n, Int, Unit>

    val ApplyOptionSlot: Function2<n, Int, Unit> =
        g.a(220814822, false) { composer: n, changed: Int ->
            clearBackToRulesLabel(composer, changed)
        } as Function2<n, Int, Unit>

    val cancelButtonContent: Function3<`as`, n, Int, Unit> =
        g.a(-1412185452, false) { scope: `as`, composer: n, changed: Int ->
            renameLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val cancelDialogButtonContent: Function3<`as`, n, Int, Unit> =
        g.a(-1668086069, false) { scope: `as`, composer: n, changed: Int ->
            newRigFolderLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda21: Function3<`as`, n, Int, Unit> =
        g.a(1939186786, false) { scope: `as`, composer: n, changed: Int ->
            rescanLabel3(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val cancelMeasureButtonContent: Function2<n, Int, Unit> =
        g.a(1528434490, false) { composer: n, changed: Int ->
            matchFlatsToRotatorLabel(composer, changed)
        } as Function2<n, Int, Unit>

    val lambda23: Function3<`as`, n, Int, Unit> =
        g.a(1017555746, false) { scope: `as`, composer: n, changed: Int ->
            makePrimaryLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val cancelStackButtonContent: Function3<`as`, n, Int, Unit> =
        g.a(1254562839, false) { scope: `as`, composer: n, changed: Int ->
            ProcessingCancelButton(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda25: Function2<n, Int, Unit> =
        g.a(1916130605, false) { composer: n, changed: Int ->
            destinationFolderLabel(composer, changed)
        } as Function2<n, Int, Unit>

    val lambda26: Function3<`as`, n, Int, Unit> =
        g.a(529456324, false) { scope: `as`, composer: n, changed: Int ->
            adoptManagedLayoutLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val copySettingsButtonContent: Function3<`as`, n, Int, Unit> =
        g.a(1147730320, false) { scope: `as`, composer: n, changed: Int ->
            notNowLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * lambda28 and browseCalibrationButtonContent call separate functions, offsetDefaultLabel and
     * offsetDefaultLabel2. This entry follows only the first of them.
     */
    val lambda28: Function2<n, Int, Unit> =
        g.a(-1057471910, false) { composer: n, changed: Int ->
            offsetDefaultLabel(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * lambda29 and clearButtonContent call separate functions, notStatedLabel and notStatedLabel2,
     * so a change to one leaves the other entry as it is.
     */
    val lambda29: Function2<n, Int, Unit> =
        g.a(-807370631, false) { composer: n, changed: Int ->
            notStatedLabel(composer, changed)
        } as Function2<n, Int, Unit>

    val browseCalibrationButtonContent: Function2<n, Int, Unit> =
        g.a(-843299695, false) { composer: n, changed: Int ->
            offsetDefaultLabel2(composer, changed)
        } as Function2<n, Int, Unit>

    val clearButtonContent: Function2<n, Int, Unit> =
        g.a(-1014139152, false) { composer: n, changed: Int ->
            notStatedLabel2(composer, changed)
        } as Function2<n, Int, Unit>

    val lambda32: Function3<`as`, n, Int, Unit> =
        g.a(-1679417422, false) { scope: `as`, composer: n, changed: Int ->
            chooseLabel2(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda33: Function2<n, Int, Unit> =
        g.a(1246941646, false) { composer: n, changed: Int ->
            gainHighLabel(composer, changed)
        } as Function2<n, Int, Unit>

    val lambda34: Function3<`as`, n, Int, Unit> =
        g.a(-16705099, false) { scope: `as`, composer: n, changed: Int ->
            applyLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda35: Function2<n, Int, Unit> =
        g.a(-2045340904, false) { composer: n, changed: Int ->
            completedLabel(composer, changed)
        } as Function2<n, Int, Unit>

    val lambda36: Function3<`as`, n, Int, Unit> =
        g.a(866748177, false) { scope: `as`, composer: n, changed: Int ->
            applyLabel2(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda37: Function2<n, Int, Unit> =
        g.a(-1852069932, false) { composer: n, changed: Int ->
            rejectedLabel(composer, changed)
        } as Function2<n, Int, Unit>

    val lambda38: Function3<`as`, n, Int, Unit> =
        g.a(-95563589, false) { scope: `as`, composer: n, changed: Int ->
            chooseLabel3(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda39: Function3<`as`, n, Int, Unit> =
        g.a(-394699015, false) { scope: `as`, composer: n, changed: Int ->
            restoreLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda40: Function3<`as`, n, Int, Unit> =
        g.a(1162120101, false) { scope: `as`, composer: n, changed: Int ->
            newRigFolderLabel2(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda41: Function3<`as`, n, Int, Unit> =
        g.a(-2010022702, false) { scope: `as`, composer: n, changed: Int ->
            applyAndStackLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda42: Function3<`as`, n, Int, Unit> =
        g.a(-1734684987, false) { scope: `as`, composer: n, changed: Int ->
            abandonJobLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda43: Function3<`as`, n, Int, Unit> =
        g.a(-611860494, false) { scope: `as`, composer: n, changed: Int ->
            continueLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda44: Function3<`as`, n, Int, Unit> =
        g.a(-1380175279, false) { scope: `as`, composer: n, changed: Int ->
            closeLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda45: Function3<`as`, n, Int, Unit> =
        g.a(179945005, false) { scope: `as`, composer: n, changed: Int ->
            cancelLabel3(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda46: Function3<`as`, n, Int, Unit> =
        g.a(-1928178480, false) { scope: `as`, composer: n, changed: Int ->
            cancelLabel4(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda47: Function3<`as`, n, Int, Unit> =
        g.a(606675287, false) { scope: `as`, composer: n, changed: Int ->
            measureBackLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda48: Function3<`as`, n, Int, Unit> =
        g.a(1274057177, false) { scope: `as`, composer: n, changed: Int ->
            cancelLabel5(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda49: Function3<`as`, n, Int, Unit> =
        g.a(912155188, false) { scope: `as`, composer: n, changed: Int ->
            stackLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda50: Function3<`as`, n, Int, Unit> =
        g.a(1325967429, false) { scope: `as`, composer: n, changed: Int ->
            cancelLabel6(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda51: Function2<n, Int, Unit> =
        g.a(-527454865, false) { composer: n, changed: Int ->
            destinationFolderLabel2(composer, changed)
        } as Function2<n, Int, Unit>

    /**
     * lambda52 and lambda57 call separate functions, browseLabel and browseLabel2, each under its
     * own key.
     */
    val lambda52: Function3<`as`, n, Int, Unit> =
        g.a(2042168087, false) { scope: `as`, composer: n, changed: Int ->
            browseLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    /**
     * The three reset entries (lambda53, lambda55, lambda56) call resetLabel, resetLabel2 and
     * resetLabel3 respectively. The suffix on each function, not the property name, decides which
     * one this entry renders.
     */
    val lambda53: Function3<`as`, n, Int, Unit> =
        g.a(-1283857692, false) { scope: `as`, composer: n, changed: Int ->
            resetLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda54: Function3<`as`, n, Int, Unit> =
        g.a(1653079977, false) { scope: `as`, composer: n, changed: Int ->
            copySettingsLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda55: Function3<`as`, n, Int, Unit> =
        g.a(-1736271572, false) { scope: `as`, composer: n, changed: Int ->
            resetLabel2(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda56: Function3<`as`, n, Int, Unit> =
        g.a(476974425, false) { scope: `as`, composer: n, changed: Int ->
            resetLabel3(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda57: Function3<`as`, n, Int, Unit> =
        g.a(-160533513, false) { scope: `as`, composer: n, changed: Int ->
            browseLabel2(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda58: Function3<`as`, n, Int, Unit> =
        g.a(71732601, false) { scope: `as`, composer: n, changed: Int ->
            clearLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda59: Function3<`as`, n, Int, Unit> =
        g.a(-743416583, false) { scope: `as`, composer: n, changed: Int ->
            selectAllLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda60: Function3<`as`, n, Int, Unit> =
        g.a(-2011292304, false) { scope: `as`, composer: n, changed: Int ->
            selectNoneLabel(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>

    val lambda61: Function3<`as`, n, Int, Unit> =
        g.a(-2036277586, false) { scope: `as`, composer: n, changed: Int ->
            cancelLabel7(scope, composer, changed)
        } as Function3<`as`, n, Int, Unit>
}
