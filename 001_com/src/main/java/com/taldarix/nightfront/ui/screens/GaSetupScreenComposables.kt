/*
 * Builds six label lambdas once, each through androidx.compose.d.d.g.a with its own integer key,
 * and keeps them in vals of a Kotlin object so every use reads the same instance. Four are
 * three-parameter lambdas that ignore their first argument. atLeastLabel and atMostLabel take only
 * the composer and an Int. Every body runs the same sequence: a string goes to q.a, the changed
 * bits are tested through composer.a, and then either composer.n() runs or a fixed label goes to
 * aK.a. That aK.a call is bracketed by q.a and q.c calls that run only when q.b() is true. Nothing
 * is shared between the lambdas except the composer handed in.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.d.n
import androidx.compose.material3.G
import androidx.compose.material3.aK

/**
 * Singleton lambdas for [GaSetupScreen]'s small Text leaves.
 */
object GaSetupScreenComposables {
    /**
     * The unnamed first argument is never read. The key 1000357357 is passed again to q.a inside
     * the body, and every lambda here repeats its own key that way, so the two copies have to be
     * edited together.
     */
    val openSystemLabel: Function3<`as`, n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1000357357,
            false,
        ) { _: `as`, composer: n, changed: Int ->
            androidx.compose.d.q.a(composer, "C294@17499L33:GaSetupScreen.kt#omv17a")
            // Worked values: changed = 0x10 gives 0x10 and 0x11 = 0x10, so composer.a receives
            // false and 0. changed = 0x11 gives true and 1, and changed = 0 gives true and 0. Only
            // bits 0x11 of changed take part in this test.
            if (!composer.a((changed and 0x11) != 0x10, changed and 1)) {
                // This branch is taken when composer.a returns false. On it, aK.a is not called
                // and q.b() is not consulted.
                composer.n()
            } else {
                // The same q.b() test guards this q.a call and the q.c call after the label, so
                // the two stay paired as long as q.b() answers the same way on both sides of aK.a.
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        1000357357,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.screens.ComposableSingletons\$GaSetupScreenKt.lambda\$1000357357.<anonymous> (GaSetupScreen.kt:294)",
                    )
                }
                // Eighteen arguments come before the composer, and only the first, the label, is
                // given a real value. The last integer, 0x03fffe, has bits 1 through 17 set and
                // bit 0 clear, which matches that only position 0 is filled.
                aK.a(
                    "Open System › Overheads ›",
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
                    0x06,
                    0,
                    0x03fffe,
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            }
            // The trailing cast checks only the erased Function3 interface at runtime, not its
            // parameter types.
            Unit
        } as Function3<`as`, n, Int, Unit>

    /**
     * Same structure as openSystemLabel with key -703221702. Only the key, the string given to q.a
     * and the label text differ.
     */
    val resetDefaultsLabel: Function3<`as`, n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -703221702,
            false,
        ) { _: `as`, composer: n, changed: Int ->
            androidx.compose.d.q.a(composer, "C504@28704L42:GaSetupScreen.kt#omv17a")
            if (!composer.a((changed and 0x11) != 0x10, changed and 1)) {
                composer.n()
            } else {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        -703221702,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.screens.ComposableSingletons\$GaSetupScreenKt.lambda\$-703221702.<anonymous> (GaSetupScreen.kt:504)",
                    )
                }
                aK.a(
                    "Reset to Target Scheduler defaults",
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
                    0x06,
                    0,
                    0x03fffe,
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            }
            Unit
        } as Function3<`as`, n, Int, Unit>

    /**
     * This is the only lambda in this file whose aK.a call fills a position other than the label:
     * its third argument is read from G.a.a(composer, 0x06).w() each time the branch runs.
     */
    val closeIconLabel: Function3<`as`, n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1316917843,
            false,
        ) { _: `as`, composer: n, changed: Int ->
            androidx.compose.d.q.a(composer, "C575@31695L11,575@31663L50:GaSetupScreen.kt#omv17a")
            if (!composer.a((changed and 0x11) != 0x10, changed and 1)) {
                composer.n()
            } else {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        1316917843,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.screens.ComposableSingletons\$GaSetupScreenKt.lambda\$1316917843.<anonymous> (GaSetupScreen.kt:575)",
                    )
                }
                // Because position 2 is filled, the last integer is 0x03fffa instead of 0x03fffe.
                // The two differ by 0x4, which is bit 2. Supplying another position means clearing
                // its bit as well to keep the same pattern.
                aK.a(
                    "✕",
                    null,
                    G.a.a(composer, 0x06).w(),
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
                    0x06,
                    0,
                    0x03fffa,
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            }
            Unit
        } as Function3<`as`, n, Int, Unit>

    /**
     * Key 1973017497, label "+ Add Rule". The body otherwise matches openSystemLabel.
     */
    val addRuleLabel: Function3<`as`, n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1973017497,
            false,
        ) { _: `as`, composer: n, changed: Int ->
            androidx.compose.d.q.a(composer, "C591@32257L18:GaSetupScreen.kt#omv17a")
            if (!composer.a((changed and 0x11) != 0x10, changed and 1)) {
                composer.n()
            } else {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        1973017497,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.screens.ComposableSingletons\$GaSetupScreenKt.lambda\$1973017497.<anonymous> (GaSetupScreen.kt:591)",
                    )
                }
                aK.a(
                    "+ Add Rule",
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
                    0x06,
                    0,
                    0x03fffe,
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            }
            Unit
        } as Function3<`as`, n, Int, Unit>

    /**
     * A two-parameter lambda with no ignored leading argument. It tests mask 0x03 instead of 0x11,
     * and both its declared type and its cast are Function2.
     */
    val atLeastLabel: Function2<n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -43041353,
            false,
        ) { composer: n, changed: Int ->
            androidx.compose.d.q.a(composer, "C744@41157L16:GaSetupScreen.kt#omv17a")
            // Worked values: changed = 0x02 gives 0x02 and 0x03 = 0x02, so composer.a receives
            // false and 0. changed = 0x03 gives true and 1. Only values whose low two bits are 10
            // pass false.
            if (!composer.a((changed and 0x03) != 0x02, changed and 1)) {
                composer.n()
            } else {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        -43041353,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.screens.ComposableSingletons\$GaSetupScreenKt.lambda\$-43041353.<anonymous> (GaSetupScreen.kt:744)",
                    )
                }
                // Only the label position is filled, so the flags are the same 0x03fffe used by
                // the three-parameter label calls.
                aK.a(
                    "At least",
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
                    0x06,
                    0,
                    0x03fffe,
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            }
            Unit
        } as Function2<n, Int, Unit>

    /**
     * Counterpart of atLeastLabel with key 43493934 and the text "At most". The changed test,
     * argument list and flags are identical.
     */
    val atMostLabel: Function2<n, Int, Unit> =
        androidx.compose.d.d.g.a(
            43493934,
            false,
        ) { composer: n, changed: Int ->
            androidx.compose.d.q.a(composer, "C749@41421L15:GaSetupScreen.kt#omv17a")
            if (!composer.a((changed and 0x03) != 0x02, changed and 1)) {
                composer.n()
            } else {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        43493934,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.screens.ComposableSingletons\$GaSetupScreenKt.lambda\$43493934.<anonymous> (GaSetupScreen.kt:749)",
                    )
                }
                aK.a(
                    "At most",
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
                    0x06,
                    0,
                    0x03fffe,
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            }
            Unit
        } as Function2<n, Int, Unit>
}
