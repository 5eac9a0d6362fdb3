package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.d.n
import androidx.compose.d.q
import androidx.compose.material3.G
import androidx.compose.material3.aK

// Composable lambda singletons for the processing screen's buttons and labels.
// Members declared elsewhere in the class that are used here:
//   private fun renderDismissAllButton(scope: `as`, composer: n, changed: Int): Unit
//   private fun organizeLabelSecond(scope: `as`, composer: n, changed: Int): Unit
//   private fun reviewLabel(scope: `as`, composer: n, changed: Int): Unit
//   private fun reviewLabelSecond(scope: `as`, composer: n, changed: Int): Unit
//   private fun stackLabelThird(scope: `as`, composer: n, changed: Int): Unit
//   private fun stackLabelFourth(scope: `as`, composer: n, changed: Int): Unit
//   private fun blinkOriginalsLabel(composer: n, changed: Int): Unit
object ProcessingScreenLambdas {
    /**
     * Each singleton is built once, when the object is first used, and wraps one private render
     * function. For the functions defined in this file, the first number matches two other places.
     * It is the first argument of that function's q.a(key, changed, -1, ...) call, and it also
     * appears inside that call's info string. Changing it in one place means changing it in all
     * three. The second argument is false for every singleton here.
     */
    private var dismissAllButtonLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(2020775701,
            false,
            { scope: `as`, composer: n, changed: Int -> renderDismissAllButton(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    private var organizeLabelSecondLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(1849273797,
            false,
            { scope: `as`, composer: n, changed: Int -> organizeLabelSecond(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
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
     * This singleton and blinkOriginalsLambda take no scope, so they are Function2 rather than
     * Function3. Their targets test changed against the mask 3 instead of 0x11.
     */
    private var newFolderNameLambda: Function2<n, Int, Unit> = androidx.compose.d.d.g.a(-456733259,
            false, { composer: n, changed: Int -> newFolderNameText(composer, changed) }) as Function2<n, Int, Unit>
    private var renameLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-21115982,
            false,
            { scope: `as`, composer: n, changed: Int -> renameText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    /**
     * This renders the same "Rename" text as renameLambda but under its own key. Keys here stay
     * distinct even where two labels draw identical output.
     */
    private var renameConfirmLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(342337783,
            false,
            { scope: `as`, composer: n, changed: Int -> renameConfirmText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    private var closeLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(1007505600,
            false,
            { scope: `as`, composer: n, changed: Int -> closeText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    private var cancelConfirmLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(411985657,
            false,
            { scope: `as`, composer: n, changed: Int -> cancelConfirmText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    private var closeRecalibrateLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(1320243252,
            false,
            { scope: `as`, composer: n, changed: Int -> closeRecalibrateText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    private var organizeByPanelLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-1749714723,
            false,
            { scope: `as`, composer: n, changed: Int -> organizeByPanelText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    private var closeOrganizeLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-453733763,
            false,
            { scope: `as`, composer: n, changed: Int -> closeOrganizeText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    private var moveAnywayLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-1043598410,
            false,
            { scope: `as`, composer: n, changed: Int -> moveAnywayText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    private var cancelMoveLambda: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(181410911,
            false,
            { scope: `as`, composer: n, changed: Int -> cancelMoveText(scope, composer, changed) }) as Function3<`as`, n, Int, Unit>
    private var blinkOriginalsLambda: Function2<n, Int, Unit> = androidx.compose.d.d.g.a(-1477853604,
            false, { composer: n, changed: Int -> blinkOriginalsLabel(composer, changed) }) as Function2<n, Int, Unit>

    /**
     * Scope-free label. The text call runs only when composer.a returns true; otherwise the else
     * branch runs in its place.
     */
    private fun newFolderNameText(composer: n, changed: Int) {
        q.a(composer, "C2309@150611L23:ProcessingScreen.kt#omv17a")
        // With no parameters, only the low two bits of changed are tested. For example, changed =
        // 2 makes the first argument false, while changed = 0, 1 or 3 makes it true. The value
        // changed and 1 is passed alongside it as a separate flag.
        if (composer.a((changed and 3) != 2, changed and 1)) {
            // This q.b() check and the one after the text call are made separately. Keep them
            // together so that each q.a(key, ...) call here is matched by the q.c() call below.
            if (q.b()) {
                q.a(-456733259, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-456733259.<anonymous> (ProcessingScreen.kt:2309)")
            }
            // The last argument, 262142, is 0x3FFFE. Bits 1 through 17 are set, one for each
            // placeholder argument after the text, and bit 0, for the text position, is clear. The
            // 6 after composer is the same in every label in this file.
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
            // This mirrors the q.b() check before the text call. Removing either check on its own
            // leaves the q.a and q.c calls unpaired.
            if (q.b()) {
                q.c()
            }
        } else {
            // This is reached only when composer.a returns false, and no text call is made for
            // this label on this pass.
            composer.n()
        }
    }

    /**
     * This label receives a scope from whoever invokes the Function3, but the body renders fixed
     * text and does not read the scope.
     */
    private fun renameText(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C2319@151136L14:ProcessingScreen.kt#omv17a")
        // The mask 0x11 keeps bits 0 and 4 of changed. The first argument is false only when bit 4
        // is set and bit 0 is clear. For example, changed = 16 gives false, while changed = 17
        // (bit 0 added) or changed = 0 gives true. Every scope-taking label in this file uses this
        // same test.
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
     * This is the only label here that passes a real value in the argument slot just before
     * composer, read from G.a.b(composer, 6).l(). Its info string also lists two entries where the
     * others list one.
     */
    private fun calibrateAnywayText(composer: n, changed: Int) {
        q.a(composer, "C2679@170127L10,2679@170080L68:ProcessingScreen.kt#omv17a")
        // This uses the same two-bit test as the other scope-free labels. The extra G.a read below
        // runs only when this test passes.
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(1576847336, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1576847336.<anonymous> (ProcessingScreen.kt:2679)")
            }
            // The last argument, 0x01fffe, is 131070, which is 262142 with bit 17 cleared. Bit 17
            // is clear because argument 17 carries the value from G.a instead of a placeholder.
            // Bits 1 through 16 still mark the placeholders after the text. Passing a real value
            // in any other slot, or dropping this one, means clearing or setting that slot's bit
            // here to match.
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
}
