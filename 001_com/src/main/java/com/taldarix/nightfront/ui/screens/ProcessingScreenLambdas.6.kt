package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Holds the hoisted `@Composable` lambdas that render ProcessingScreen's button and dialog labels.
 */
internal object ProcessingScreenLambdas {

    /**
     * Each field pairs a fixed integer key with the body it calls. The key identifies this
     * lambda's group in composition, so keep it unique within the object. Where the body is shown,
     * the same number is reused as its trace key (1809878586 for queueFlatsText). Function3 with a
     * leading RowScope fits row-content slots such as a button's content. The Composer and Int are
     * supplied by the runtime on each call.
     */
    private var cancelButtonComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-857265653, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.renderCancelButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    private var cancelButtonAltComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-852302375, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.renderCancelButtonAlt(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    private var dismissAllComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2020775701, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.renderDismissAllButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    private var rescanLabelComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1984107964, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.rescanLabel2(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    private var mergeComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-948636573, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.mergeButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    private var closeMergeComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2033976724, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.closeMergeButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    private var reviewComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(450317029, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.cancelMergeButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    private var closeLinkComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-608613716, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.closeLinkButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    private var cancelLinkComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1179582427, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.cancelLinkButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    private var linkComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(497441091, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.linkButton(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    /**
     * These take no RowScope, so they fit slots without a receiver, such as a dialog title or
     * text. Their bodies test the two-bit mask (3 and 2) rather than 17 and 16.
     */
    private var unlinkComposable: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-103466144, false) { composer: Composer, changed: Int -> this.unlinkButton(composer, changed) } as Function2<Composer, Int, Unit>

    private var calibrateAnywayComposable: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1576847336, false) { composer: Composer, changed: Int -> this.calibrateAnywayButton(composer, changed) } as Function2<Composer, Int, Unit>

    private var queueFlatsComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1809878586, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.queueFlatsText(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    private var chooseComposable: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(172281880, false) { rowScope: RowScope, composer: Composer, changed: Int -> this.chooseText(rowScope, composer, changed) } as Function3<RowScope, Composer, Int, Unit>

    private var browseFileComposable: Function2<Composer, Int, Unit> =
        composableLambdaInstance(319880398, false) { composer: Composer, changed: Int -> this.browseFileText(composer, changed) } as Function2<Composer, Int, Unit>

    private var clearOverrideComposable: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1399855968, false) { composer: Composer, changed: Int -> this.clearOverrideText(composer, changed) } as Function2<Composer, Int, Unit>

    private var AdoptLayoutSlot: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1477853604, false) { composer: Composer, changed: Int -> this.blinkOriginalsLabel(composer, changed) } as Function2<Composer, Int, Unit>

    /**
     * Every label body below has the same shape: a skip check, an optional trace span, then one
     * Text call. rowScope is never read, so its bits are left out of the skip mask.
     */
    private fun queueFlatsText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        // Records source position for tooling only and does not change what is drawn. Keep it as
        // the first call so it attaches to this lambda's group.
        sourceInformation(composer, "C2707@172275L20:ProcessingScreen.kt#omv17a")
        // The body runs unless the masked bits are exactly 16. Bits 1 to 3 are not in the mask, so
        // a change to rowScope alone never forces a re-run. For example, changed = 16 gives 16 and
        // 17 = 16, so the first argument is false and the composer may skip. changed = 17 gives
        // 17, which differs, so the body runs. changed = 0 also runs, because 0 is not 16.
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            // Tracing is checked separately at start and at end. Both checks must stay inside the
            // executing branch so every start has a matching end.
            if (isTraceInProgress()) {
                // The key and the label are passed as-is and only identify this span in a trace.
                traceEventStart(1809878586, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1809878586.<anonymous> (ProcessingScreen.kt:2707)")
            }
            Text("Queue flats…")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the body is skipped, the composer must still move past the group the last run
            // recorded. Otherwise the slot positions of later siblings would no longer line up.
            composer.skipToGroupEnd()
        }
        return Unit
    }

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

    private fun browseFileText(composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C2802@179238L26:ProcessingScreen.kt#omv17a")
        // No-receiver form of the skip test. It runs unless the masked bits are exactly 2: changed
        // = 2 may skip, while changed = 0, 1 or 3 runs.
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

    private fun reviewText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C2896@186691L38:ProcessingScreen.kt#omv17a")
        // Same skip rule as queueFlatsText. Only the trace key and the label differ.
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

    private fun removeArchivedSubsText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        // Two source positions are recorded because this body makes two calls: one to read the
        // theme and one to draw the text.
        sourceInformation(composer, "C3040@198699L11,3040@198648L69:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-14147923, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-14147923.<anonymous> (ProcessingScreen.kt:3040)")
            }
            // The colour is read from MaterialTheme on each run. Reading a composition local here
            // ties this body to the theme, so a theme change re-runs it even when changed would
            // allow a skip.
            Text("Remove archived subs", color = MaterialTheme.colorScheme.error)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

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

    private fun cancelText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3173@208392L14:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(910143179, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$910143179.<anonymous> (ProcessingScreen.kt:3173)")
            }
            // The label is the same as in cancelBlinkDialogText. The two are still separate bodies
            // with their own keys, so each keeps its own group.
            Text("Cancel")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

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

    private fun removeText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3249@214069L14:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1373661351, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1373661351.<anonymous> (ProcessingScreen.kt:3249)")
            }
            // The label is passed to Text exactly as written, including its case.
            Text("remove")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    private fun selectAllText(rowScope: RowScope, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C3297@218169L18:ProcessingScreen.kt#omv17a")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-362746973, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-362746973.<anonymous> (ProcessingScreen.kt:3297)")
            }
            // The Select all and Select none bodies sit next to each other. Each has its own key,
            // so reordering them does not mix up their groups.
            Text("Select all")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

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
     * The key differs from cancelText even though the label is the same. Sharing a key would make
     * the two groups collide wherever both appear in one composition.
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
     * Uses the no-receiver signature and the two-bit skip test (3 and 2). Like the other
     * no-receiver labels, it can only fill slots without a RowScope receiver.
     */
    private fun blinkFlatSubsQuestionText(composer: Composer, changed: Int): Unit {
        // The source position is recorded the same way as in the RowScope bodies. Only the mask
        // width in the next check differs.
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
}
