/*
 * Builds five label lambdas once, each through androidx.compose.d.d.g.a, and keeps them in vals of
 * a Kotlin object so each use gets the same instance. The first three are Function2 values that
 * also pass G.a.b(composer, 0x06).k() as the eighteenth argument to aK.a. The last two are
 * Function3 values that ignore their first argument and pass only a label. Every body follows one
 * order: a string to q.a, then a test of the changed bits through composer.a, then either
 * composer.n() or the aK.a call. That call is bracketed by q.a and q.c calls that run only while
 * q.b() is true.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.d.n
import androidx.compose.d.q
import androidx.compose.material3.G
import androidx.compose.material3.aK

/**
 * Singleton lambdas for the [ImagingSystemOverheadsPanel] content slots
 * whose label is a pure leaf-function call with no captured state.
 */
object ImagingSystemOverheadsComposables {
    /**
     * The key -60747273 appears both here and in the q.a call inside the body. Keep the two equal
     * when editing.
     */
    val periodicIntervalLabel: Function2<n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -60747273,
            false,
        ) { composer: n, changed: Int ->
            q.a(composer, "C119@6498L10,119@6444L76:ImagingSystemOverheadsPanel.kt#omv17a")
            // Worked values: changed = 0 gives 0 and 0x03 = 0, which is not 0x02, so composer.a
            // receives true and 0. changed = 0x02 gives false and 0. Only low bits 10 produce
            // false.
            if (!composer.a((changed and 0x03) != 0x02, changed and 1)) {
                composer.n()
            } else {
                if (q.b()) {
                    q.a(
                        -60747273,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemOverheadsPanelKt.lambda\$-60747273.<anonymous> (ImagingSystemOverheadsPanel.kt:119)",
                    )
                }
                // Position 17 carries G.a.b(composer, 0x06).k(), so the last integer is 0x01fffe.
                // Compared with 0x03fffe, bit 17 (0x020000) is cleared for that filled position,
                // and bit 0 stays clear for the label.
                aK.a(
                    "Periodic, every N hours",
                    null,
                    0,
                    null,
                    0,
                    null,
                    null,
                    null,
                    0,
                    null,
                    null,
                    0,
                    0,
                    false,
                    0,
                    0,
                    null,
                    G.a.b(composer, 0x06).k(),
                    composer,
                    0x06,
                    0,
                    0x01fffe,
                )
                if (q.b()) {
                    q.c()
                }
            }
            Unit
        } as Function2<n, Int, Unit>

    /**
     * Same shape as periodicIntervalLabel, with key 946175416 and the label "On every filter
     * change".
     */
    val filterChangeLabel: Function2<n, Int, Unit> =
        androidx.compose.d.d.g.a(
            946175416,
            false,
        ) { composer: n, changed: Int ->
            q.a(composer, "C126@6882L10,126@6829L75:ImagingSystemOverheadsPanel.kt#omv17a")
            if (!composer.a((changed and 0x03) != 0x02, changed and 1)) {
                composer.n()
            } else {
                if (q.b()) {
                    q.a(
                        946175416,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemOverheadsPanelKt.lambda\$946175416.<anonymous> (ImagingSystemOverheadsPanel.kt:126)",
                    )
                }
                // G.a.b(composer, 0x06).k() is evaluated on every run that reaches this branch. It
                // reads through the composer passed in at that run, not a value captured when the
                // lambda was built.
                aK.a(
                    "On every filter change",
                    null,
                    0,
                    null,
                    0,
                    null,
                    null,
                    null,
                    0,
                    null,
                    null,
                    0,
                    0,
                    false,
                    0,
                    0,
                    null,
                    G.a.b(composer, 0x06).k(),
                    composer,
                    0x06,
                    0,
                    0x01fffe,
                )
                if (q.b()) {
                    q.c()
                }
            }
            Unit
        } as Function2<n, Int, Unit>

    /**
     * Third Function2 label, with key 1953098105. It fills the same eighteenth position, so it
     * shares the 0x01fffe flags.
     */
    val slewLabel: Function2<n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1953098105,
            false,
        ) { composer: n, changed: Int ->
            q.a(composer, "C133@7247L10,133@7200L69:ImagingSystemOverheadsPanel.kt#omv17a")
            if (!composer.a((changed and 0x03) != 0x02, changed and 1)) {
                composer.n()
            } else {
                if (q.b()) {
                    q.a(
                        1953098105,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemOverheadsPanelKt.lambda\$1953098105.<anonymous> (ImagingSystemOverheadsPanel.kt:133)",
                    )
                }
                aK.a(
                    "After every slew",
                    null,
                    0,
                    null,
                    0,
                    null,
                    null,
                    null,
                    0,
                    null,
                    null,
                    0,
                    0,
                    false,
                    0,
                    0,
                    null,
                    G.a.b(composer, 0x06).k(),
                    composer,
                    0x06,
                    0,
                    0x01fffe,
                )
                if (q.b()) {
                    q.c()
                }
            }
            Unit
        } as Function2<n, Int, Unit>

    /**
     * First of the two Function3 lambdas. Its unnamed leading argument is never read, and its
     * changed test uses mask 0x11, like the Function3 lambdas in GaSetupScreenComposables.
     */
    val seeAnalysisLabel: Function3<`as`, n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1755617152,
            false,
        ) { _: `as`, composer: n, changed: Int ->
            q.a(composer, "C170@9559L34:ImagingSystemOverheadsPanel.kt#omv17a")
            // Worked values: changed = 0x10 passes false and 0 to composer.a, and changed = 0x11
            // passes true and 1. Bit 0x01 is also forwarded alone as the second argument.
            if (!composer.a((changed and 0x11) != 0x10, changed and 1)) {
                composer.n()
            } else {
                if (q.b()) {
                    q.a(
                        1755617152,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemOverheadsPanelKt.lambda\$1755617152.<anonymous> (ImagingSystemOverheadsPanel.kt:170)",
                    )
                }
                // Only the label is supplied, so the flags go back to 0x03fffe, with just bit 0
                // cleared.
                aK.a(
                    "See Analysis › Overheads ›",
                    null,
                    0,
                    null,
                    0,
                    null,
                    null,
                    null,
                    0,
                    null,
                    null,
                    0,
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
                if (q.b()) {
                    q.c()
                }
            }
            Unit
        } as Function3<`as`, n, Int, Unit>

    /**
     * Key -1892416430 with the label "Apply". Otherwise it is identical to seeAnalysisLabel.
     */
    val applyLabel: Function3<`as`, n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1892416430,
            false,
        ) { _: `as`, composer: n, changed: Int ->
            q.a(composer, "C190@10600L13:ImagingSystemOverheadsPanel.kt#omv17a")
            if (!composer.a((changed and 0x11) != 0x10, changed and 1)) {
                composer.n()
            } else {
                if (q.b()) {
                    q.a(
                        -1892416430,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemOverheadsPanelKt.lambda\$-1892416430.<anonymous> (ImagingSystemOverheadsPanel.kt:190)",
                    )
                }
                aK.a(
                    "Apply",
                    null,
                    0,
                    null,
                    0,
                    null,
                    null,
                    null,
                    0,
                    null,
                    null,
                    0,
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
                // q.c runs only under the same q.b() test that guarded the q.a call before the
                // label.
                if (q.b()) {
                    q.c()
                }
            }
            // As in the other lambdas, the cast that follows checks only the erased Function3
            // interface, not the parameter types.
            Unit
        } as Function3<`as`, n, Int, Unit>
}
