package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.b.g.c
import androidx.compose.d.d.g
import androidx.compose.d.n
import androidx.compose.d.q
import androidx.compose.material3.G
import androidx.compose.material3.aK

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
internal object `ComposableSingletons$ProcessingScreenKt` {
    /**
     * Each field passes its own key to g.a, and that key is the number in the field name
     * (1040648180 here). Every field in this object keeps that pairing and no two keys repeat, so
     * copy it when adding an entry.
     */
    val `lambda$1040648180`: Function3<`as`, n, Int, Unit> = g.a(1040648180, false) { scope: `as`, composer: n, changed: Int ->
        renderAbandonRemoteJobButton(scope, composer, changed)
    }

    val `lambda$-1985062514`: Function3<`as`, n, Int, Unit> = g.a(-1985062514, false) { scope: `as`, composer: n, changed: Int ->
        renderCollectButton(scope, composer, changed)
    }

    val `lambda$1013654149`: Function3<`as`, n, Int, Unit> = g.a(1013654149, false) { scope: `as`, composer: n, changed: Int ->
        renderDismissButtonThird(scope, composer, changed)
    }

    val `lambda$1970422094`: Function3<`as`, n, Int, Unit> = g.a(1970422094, false) { scope: `as`, composer: n, changed: Int ->
        removeItemLabel(scope, composer, changed)
    }

    val `lambda$1984107964`: Function3<`as`, n, Int, Unit> = g.a(1984107964, false) { scope: `as`, composer: n, changed: Int ->
        rescanLabel2(scope, composer, changed)
    }

    /**
     * This is the only entry whose first parameter is c rather than `as`. Its type has to match
     * what statusHintLabel takes, so it cannot be merged with its neighbours.
     */
    val `lambda$1987753919`: Function3<c, n, Int, Unit> = g.a(1987753919, false) { innerScope: c, composer: n, changed: Int ->
        statusHintLabel(innerScope, composer, changed)
    }

    val `lambda$-778049978`: Function3<`as`, n, Int, Unit> = g.a(-778049978, false) { scope: `as`, composer: n, changed: Int ->
        scanForSubsText(scope, composer, changed)
    }

    val `lambda$-1373661351`: Function3<`as`, n, Int, Unit> = g.a(-1373661351, false) { scope: `as`, composer: n, changed: Int ->
        removeText(scope, composer, changed)
    }

    val `lambda$-362746973`: Function3<`as`, n, Int, Unit> = g.a(-362746973, false) { scope: `as`, composer: n, changed: Int ->
        selectAllText(scope, composer, changed)
    }

    val `lambda$-1631585716`: Function3<`as`, n, Int, Unit> = g.a(-1631585716, false) { scope: `as`, composer: n, changed: Int ->
        selectNoneText(scope, composer, changed)
    }

    val `lambda$-1031831994`: Function3<`as`, n, Int, Unit> = g.a(-1031831994, false) { scope: `as`, composer: n, changed: Int ->
        archiveSubsText(scope, composer, changed)
    }

    val `lambda$-693129870`: Function3<`as`, n, Int, Unit> = g.a(-693129870, false) { scope: `as`, composer: n, changed: Int ->
        showScriptText(scope, composer, changed)
    }

    val `lambda$-1067765480`: Function3<`as`, n, Int, Unit> = g.a(-1067765480, false) { scope: `as`, composer: n, changed: Int ->
        blinkFirstText(scope, composer, changed)
    }

    val `lambda$49177553`: Function3<`as`, n, Int, Unit> = g.a(49177553, false) { scope: `as`, composer: n, changed: Int ->
        buildWithoutBlinkingText(scope, composer, changed)
    }

    val `lambda$-712669958`: Function3<`as`, n, Int, Unit> = g.a(-712669958, false) { scope: `as`, composer: n, changed: Int ->
        cancelBlinkDialogText(scope, composer, changed)
    }

    /**
     * The key 1415763983 appears three times: in the field name, in the g.a call and as the first
     * argument of q.a below. All three must change together.
     */
    val `lambda$1415763983`: Function3<`as`, n, Int, Unit> = g.a(1415763983, false) { scope: `as`, composer: n, changed: Int ->
        q.a(composer, "C3526@233972L9:ProcessingScreen.kt#omv17a")
        // Three-parameter lambdas mask with 0x11, and the result equals 16 only when bit 4 is set
        // and bit 0 is clear. For example, changed = 16 gives 16, so the else branch runs; changed
        // = 17 gives 17, so the label is drawn. Bit 0 is also passed on separately as the second
        // argument.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            // The q.a call here and the q.c call after the label sit behind the same q.b() check.
            // Keep the two guards paired so that one never runs without the other.
            if (q.b()) {
                q.a(1415763983, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1415763983.<anonymous> (ProcessingScreen.kt:3526)")
            }
            // The final 262142 is 2^18 − 2, which has bits 1 to 17 set and bit 0 clear. Across
            // this object, a bit is cleared exactly where the matching argument is given a real
            // value; here that is only the text in position 1.
            aK.a("▾", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            // This runs only when composer.a returns false, and no aK.a call happens on that path.
            composer.n()
        }
    }

    /**
     * Two-parameter lambdas have no scope argument, so they mask changed with 3 instead of 0x11.
     */
    val `lambda$1561002483`: Function2<n, Int, Unit> = g.a(1561002483, false) { composer: n, changed: Int ->
        q.a(composer, "C3531@234148L19:ProcessingScreen.kt#omv17a")
        // (changed and 3) equals 2 only when bit 1 is set and bit 0 is clear. For example, changed
        // = 2 skips to the else branch, while changed = 3 or 0 draws the text.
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

    val `lambda$160475581`: Function2<n, Int, Unit> = g.a(160475581, false) { composer: n, changed: Int ->
        q.a(composer, "C3642@241326L10,3642@241250L97:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(160475581, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$160475581.<anonymous> (ProcessingScreen.kt:3642)")
            }
            // 131070 is 2^17 − 2, which clears bit 17 compared with 262142. This matches the
            // eighteenth argument being filled with G.a.b(composer, 6).l() instead of null. If
            // that argument goes back to null, the number has to change with it.
            aK.a("no master bias or dark-flat known in this rig", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, G.a.b(composer, 6).l(), composer, 6, 0, 131070)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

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

    val `lambda$-1530926601`: Function3<`as`, n, Int, Unit> = g.a(-1530926601, false) { scope: `as`, composer: n, changed: Int ->
        q.a(composer, "C4098@272645L11,4098@272598L65:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1530926601, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1530926601.<anonymous> (ProcessingScreen.kt:4098)")
            }
            // 262138 is 262142 − 4, so bit 2 is cleared. This matches the third argument being
            // G.a.a(composer, 6).w() instead of 0L. Supplying a value in another position shifts
            // which bit must be cleared.
            aK.a("Clear annotation", null, G.a.a(composer, 6).w(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262138)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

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
}
