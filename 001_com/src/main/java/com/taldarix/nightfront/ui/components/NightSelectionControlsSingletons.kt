/*
 * Holds eight fixed button labels as lambdas built once through g.a when the object initialises;
 * every reader of a field then gets that same instance. Seven take an `as` value plus composer and
 * changed, while pickNightsText takes only composer and changed. Each body runs in the same order:
 * pass a marker string to q.a, ask composer.a whether to run, call aK.a with the label (bracketed
 * by q.a and q.c when q.b() is true), and otherwise call composer.n(). No body reads or writes
 * shared mutable state; the fields differ only in key, marker text and label.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.b.f.`as`
import androidx.compose.d.d.g
import androidx.compose.d.n
import androidx.compose.d.q
import androidx.compose.material3.aK

// Cached composable text labels used by the night selection controls.
object NightSelectionControlsSingletons {
    /**
     * Builds the "Pick nights…" label. The key 1310966029 given to g.a appears again in the q.a
     * call inside the body, and the 85 in the marker string matches the 85 in the longer string;
     * every field here keeps both pairs equal, so edit them together.
     */
    val pickNightsEllipsisText: Function3<`as`, n, Int, Unit> = g.a(1310966029, false) { it: `as`, composer: n, changed: Int ->
        q.a(composer, "C85@4726L20:NightSelectionControls.kt#c5n3vx")
        // composer.a gets two inputs: whether changed masked with 0x11 differs from 16, and the
        // low bit of changed. For changed = 0x10 the masked value is 16, so false is passed; for
        // changed = 0x11 it is 17, so true is passed. The `it` parameter is never read.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            // The opening q.a call and the closing q.c call each sit under their own q.b() check,
            // so they pair up only while q.b() gives the same answer before and after aK.a.
            if (q.b()) {
                q.a(1310966029, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$NightSelectionControlsKt.lambda\$1310966029.<anonymous> (NightSelectionControls.kt:85)")
            }
            aK.a("Pick nights…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            // Taken when composer.a returns false; aK.a is not called in that case.
            composer.n()
        }
    }
    val analyzeText: Function3<`as`, n, Int, Unit> = g.a(1205718476, false) { it: `as`, composer: n, changed: Int ->
        q.a(composer, "C88@4898L15:NightSelectionControls.kt#c5n3vx")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1205718476, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$NightSelectionControlsKt.lambda\$1205718476.<anonymous> (NightSelectionControls.kt:88)")
            }
            aK.a("Analyze", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }
    /**
     * The "Choose files…" label ends in the single ellipsis character, as "Pick nights…" does, not
     * three separate dots.
     */
    val chooseFilesText: Function3<`as`, n, Int, Unit> = g.a(-39444081, false) { it: `as`, composer: n, changed: Int ->
        q.a(composer, "C91@5073L21:NightSelectionControls.kt#c5n3vx")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-39444081, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$NightSelectionControlsKt.lambda\$-39444081.<anonymous> (NightSelectionControls.kt:91)")
            }
            aK.a("Choose files…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }
    /**
     * "Use these" label with key -348158743; its marker numbers 151 sit next to the 152 of
     * cancelText.
     */
    val useTheseText: Function3<`as`, n, Int, Unit> = g.a(-348158743, false) { it: `as`, composer: n, changed: Int ->
        q.a(composer, "C151@8351L17:NightSelectionControls.kt#c5n3vx")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-348158743, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$NightSelectionControlsKt.lambda\$-348158743.<anonymous> (NightSelectionControls.kt:151)")
            }
            aK.a("Use these", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }
    /**
     * "Cancel" label, same structure, key -1894776966.
     */
    val cancelText: Function3<`as`, n, Int, Unit> = g.a(-1894776966, false) { it: `as`, composer: n, changed: Int ->
        q.a(composer, "C152@8457L14:NightSelectionControls.kt#c5n3vx")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1894776966, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$NightSelectionControlsKt.lambda\$-1894776966.<anonymous> (NightSelectionControls.kt:152)")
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
     * This is the only field without an `as` parameter, so its test masks changed with 3 and
     * compares with 2. For changed = 2 it passes false to composer.a, and for changed = 3 it
     * passes true.
     */
    val pickNightsText: Function2<n, Int, Unit> = g.a(-1879196075, false) { composer: n, changed: Int ->
        q.a(composer, "C127@6858L19:NightSelectionControls.kt#c5n3vx")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(-1879196075, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$NightSelectionControlsKt.lambda\$-1879196075.<anonymous> (NightSelectionControls.kt:127)")
            }
            aK.a("Pick nights", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }
    val selectAllText: Function3<`as`, n, Int, Unit> = g.a(-237046339, false) { it: `as`, composer: n, changed: Int ->
        q.a(composer, "C146@8088L18:NightSelectionControls.kt#c5n3vx")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-237046339, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$NightSelectionControlsKt.lambda\$-237046339.<anonymous> (NightSelectionControls.kt:146)")
            }
            aK.a("Select all", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }
    val clearText: Function3<`as`, n, Int, Unit> = g.a(-2025282330, false) { it: `as`, composer: n, changed: Int ->
        q.a(composer, "C147@8187L13:NightSelectionControls.kt#c5n3vx")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-2025282330, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$NightSelectionControlsKt.lambda\$-2025282330.<anonymous> (NightSelectionControls.kt:147)")
            }
            aK.a("Clear", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }
}
