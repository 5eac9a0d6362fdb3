package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.ag
import androidx.compose.b.f.`as`
import androidx.compose.d.d.g
import androidx.compose.d.n
import androidx.compose.d.q
import androidx.compose.e.r
import androidx.compose.e.w.ac
import androidx.compose.e.x.h
import androidx.compose.material3.G
import androidx.compose.material3.aK

// Keeps the processing screen's composable lambdas and the label bodies they draw.
internal object ProcessingScreenLambdas {
    private fun removeItemLabel(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C1284@78075L10,1284@78037L59:ProcessingScreen.kt#omv17a")
        // This test is false only when bits 0 and 4 of changed read exactly 0b1_0000. For example,
        // changed = 16 gives 16 and 0x11 = 16, so the else branch runs. Changed = 17 gives 17 and
        // 0x11 = 17, and changed = 0 gives 0; both draw the label. Bit 0 is also passed on by
        // itself as the second argument.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                // The number 1970422094 must equal the first argument of the
                // blinkCalibratedContent registration below, since both name the same group.
                // Change them together.
                q.a(1970422094, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1970422094.<anonymous> (ProcessingScreen.kt:1284)")
            }
            // The final mask is 131070 here, not the 262142 of the plain labels, because this call
            // passes a text style in the slot after the color and style run. 262142 minus 131072
            // (bit 17) is exactly that change, so a mask bit must be cleared whenever its slot is
            // filled.
            aK.a("Remove…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, G.a.b(composer, 6).l(), composer, 6, 0, 131070)
            if (q.b()) {
                q.c()
            }
        } else {
            // This path is taken when the bit test fails, and no label is drawn on it.
            composer.n()
        }
    }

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
     * The scope parameter here is androidx.compose.b.g.c rather than `as`, so statusHintContent is
     * declared with that type. The two must stay in step or the cast there will not match.
     */
    private fun statusHintLabel(scope: androidx.compose.b.g.c, composer: n, changed: Int) {
        q.a(composer, "C1505@92450L10,1505@92494L11,1503@92335L199:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1987753919, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1987753919.<anonymous> (ProcessingScreen.kt:1503)")
            }
            val textStyle: ac = G.a.b(composer, 6).l()
            // The mask is 131066, which is 131070 minus 4 (bit 2), because the third argument
            // carries a real color instead of 0L.
            aK.a("Select a status above to list its projects.", null, G.a.a(composer, 6).f(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, textStyle, composer, 6, 0, 131066)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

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
     * Its text matches stackLabel, but the key and the source marker in its trace strings are its
     * own. Folding the two together would leave one of the two registrations without a body of its
     * own.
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
     * There is no scope parameter, so this body is registered as a Function2 (DefaultLabelContent)
     * rather than a Function3.
     */
    private fun activeProjectsHeader(composer: n, changed: Int) {
        q.a(composer, "C1652@101206L10,1653@101267L11,1651@101143L208:ProcessingScreen.kt#omv17a")
        // This body has no scope parameter, so only the low two bits are tested. Changed = 2 gives
        // 2 and 3 = 2 and takes the else branch, while 0, 1 or 3 draw the header.
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(824580054, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$824580054.<anonymous> (ProcessingScreen.kt:1651)")
            }
            // The style and color are read before the call. They are looked up on every pass that
            // reaches the label and are never cached between passes.
            val textStyle: ac = G.a.b(composer, 6).o()
            val textColor = G.a.a(composer, 6).f()
            // The mask is 131064, which is 131070 minus 6 (bits 1 and 2), because both the
            // modifier and the color are supplied. The 54 beside it differs from the 6 used by the
            // single-argument labels for the same reason.
            aK.a("Active projects", ag.a(r.b, h.d(4), 0.0f, 2, null), textColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, textStyle, composer, 54, 0, 131064)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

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
     * This is another Function2 body, like activeProjectsHeader, and is tested with changed and 3
     * rather than 0x11.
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

    private fun renameLabel(composer: n, changed: Int) {
        q.a(composer, "C1775@107512L15:ProcessingScreen.kt#omv17a")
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
     * Its text matches reviewLabel, but its key is -1813319091.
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
     * Its text matches stackLabelThird, with key -1124192373. Keys must stay unique across the
     * object.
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
     * Each cast below must name the same parameter list as its referenced body. Because the cast
     * is unchecked, a mismatch shows up only when the lambda is invoked.
     */
    internal val cancelButtonAltContent: Function3<`as`, n, Int, Unit> = g.a(-852302375, false, ProcessingScreenLambdas::renderCancelButtonAlt) as Function3<`as`, n, Int, Unit>

    internal val dismissButtonContent: Function3<`as`, n, Int, Unit> = g.a(-104105860, false, ProcessingScreenLambdas::renderDismissButton) as Function3<`as`, n, Int, Unit>

    internal val blinkOriginalsContent: Function3<`as`, n, Int, Unit> = g.a(1013654149, false, ProcessingScreenLambdas::renderDismissButtonThird) as Function3<`as`, n, Int, Unit>

    /**
     * This draws the "Remove…" label through removeItemLabel. The key 1970422094 must match that
     * body's trace key.
     */
    internal val blinkCalibratedContent: Function3<`as`, n, Int, Unit> = g.a(1970422094, false, ProcessingScreenLambdas::removeItemLabel) as Function3<`as`, n, Int, Unit>

    internal val rescanContent: Function3<`as`, n, Int, Unit> = g.a(1984107964, false, ProcessingScreenLambdas::rescanLabel2) as Function3<`as`, n, Int, Unit>

    internal val statusHintContent: Function3<androidx.compose.b.g.c, n, Int, Unit> = g.a(1987753919, false, ProcessingScreenLambdas::statusHintLabel) as Function3<androidx.compose.b.g.c, n, Int, Unit>

    internal val removeAllContent: Function3<`as`, n, Int, Unit> = g.a(528590974, false, ProcessingScreenLambdas::removeAllLabel) as Function3<`as`, n, Int, Unit>

    /**
     * The key is 824580054, shared with activeProjectsHeader, which draws "Active projects".
     */
    internal val DefaultLabelContent: Function2<n, Int, Unit> = g.a(824580054, false, ProcessingScreenLambdas::activeProjectsHeader) as Function2<n, Int, Unit>

    /**
     * This draws "Start" through startLabel.
     */
    internal val FolderNameSlot: Function3<`as`, n, Int, Unit> = g.a(-152067084, false, ProcessingScreenLambdas::startLabel) as Function3<`as`, n, Int, Unit>

    /**
     * This draws "Cancel" through cancelLabel2.
     */
    internal val OffsetSlot: Function3<`as`, n, Int, Unit> = g.a(-334508795, false, ProcessingScreenLambdas::cancelLabel2) as Function3<`as`, n, Int, Unit>

    /**
     * This draws "Stack all active projects" through stackAllActiveLabel.
     */
    internal val GainModeSlot: Function2<n, Int, Unit> = g.a(979835744, false, ProcessingScreenLambdas::stackAllActiveLabel) as Function2<n, Int, Unit>

    /**
     * This draws the "⋯" glyph through ellipsisLabel.
     */
    internal val StatusSlot: Function3<`as`, n, Int, Unit> = g.a(-1771258827, false, ProcessingScreenLambdas::ellipsisLabel) as Function3<`as`, n, Int, Unit>

    /**
     * This draws "Rename…" through renameLabel.
     */
    internal val RejectedSlot: Function2<n, Int, Unit> = g.a(-2026531221, false, ProcessingScreenLambdas::renameLabel) as Function2<n, Int, Unit>

    internal val organizeContent: Function3<`as`, n, Int, Unit> = g.a(-2116301776, false, ProcessingScreenLambdas::organizeLabel) as Function3<`as`, n, Int, Unit>

    internal val removeArchivedSubsContent: Function3<`as`, n, Int, Unit> = g.a(-14147923, false, ProcessingScreenLambdas::removeArchivedSubsText) as Function3<`as`, n, Int, Unit>

    internal val AdoptLayoutSlot: Function2<n, Int, Unit> = g.a(-1477853604, false, ProcessingScreenLambdas::blinkOriginalsLabel) as Function2<n, Int, Unit>
}
