/*
 * Holds four lambdas in object fields, each built once through g.a with its own fixed key and
 * false. Two of them take only a composer and a changed value, so their flag test masks changed
 * with 3. The other two also take an `as` receiver, and their test uses the mask 0x11 instead.
 * placeholderLambda runs the same record, test and guard steps as the others but makes no call
 * between its guards. deleteButtonLambda is the only one that reads two values from G before it
 * calls aK.a.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.material3.G
import androidx.compose.material3.aK

/**
 * Cached composable lambdas used as slot content on the schedule screen.
 */
internal object ScheduleScreenSingletons {
    /** Empty slot content; emits nothing. */
    val placeholderLambda: (androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(
            -1756588558,
            false,
        ) { composer: androidx.compose.d.n, changed: Int ->
            run {
                androidx.compose.d.q.a(
                    composer,
                    "C:ScheduleScreen.kt#omv17a",
                )
                // With only two parameters, the test looks at bits 0 and 1. (changed and 3) != 2
                // is false only when those bits equal 2: changed = 2 or 6 gives 2 and goes to the
                // else branch, while changed = 3 gives 3 and changed = 0 gives 0, and both of
                // those pass true.
                if (composer.a((changed and 3) != 2, changed and 1)) {
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.a(
                            -1756588558,
                            changed,
                            -1,
                            "com.taldarix.nightfront.ui.screens.ComposableSingletons${'$'}ScheduleScreenKt.lambda${'$'}-1756588558.<anonymous>" +
                                " (ScheduleScreen.kt:60)",
                        )
                    }
                    // Nothing runs between the opening guard and this closing one, so when the
                    // test passes, the only calls are the paired q.a and q.c.
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.c()
                    }
                } else {
                    // Taken for values such as changed = 2, where bit 1 is set and bit 0 is clear.
                    composer.n()
                }
            }
        } as (androidx.compose.d.n, Int) -> Unit

    /** "▶ GA" button label. */
    val gaButtonLambda: (androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(
            525790051,
            false,
        ) { composer: androidx.compose.d.n, changed: Int ->
            run {
                androidx.compose.d.q.a(
                    composer,
                    "C145@8375L12:ScheduleScreen.kt#omv17a",
                )
                // This uses the same two-bit test as placeholderLambda, because this lambda also
                // has no `as` parameter.
                if (composer.a((changed and 3) != 2, changed and 1)) {
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.a(
                            525790051,
                            changed,
                            -1,
                            "com.taldarix.nightfront.ui.screens.ComposableSingletons${'$'}ScheduleScreenKt.lambda${'$'}525790051.<anonymous>" +
                                " (ScheduleScreen.kt:145)",
                        )
                    }
                    // The argument list matches analyzeButtonLambda's call apart from the string,
                    // and it ends in 6, 0 and 262142.
                    aK.a(
                        "▶ GA",
                        null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                        composer,
                        6,
                        0,
                        262142,
                    )
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.c()
                    }
                } else {
                    // Reached only when (changed and 3) equals 2; the text call is skipped.
                    composer.n()
                }
            }
        } as (androidx.compose.d.n, Int) -> Unit

    /** "Export Sequence…" button label. */
    val exportButtonLambda: (`as`, androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(
            649224737,
            false,
        ) { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
            run {
                androidx.compose.d.q.a(
                    composer,
                    "C246@15528L24:ScheduleScreen.kt#omv17a",
                )
                // The extra `as` parameter moves the test to mask 0x11. changed = 16 takes the
                // else branch, while changed = 17 or changed = 1 goes on to the text call.
                if (composer.a((changed and 0x11) != 16, changed and 1)) {
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.a(
                            649224737,
                            changed,
                            -1,
                            "com.taldarix.nightfront.ui.screens.ComposableSingletons${'$'}ScheduleScreenKt.lambda${'$'}649224737.<anonymous>" +
                                " (ScheduleScreen.kt:246)",
                        )
                    }
                    // Every optional slot is null, 0L, 0 or false, as in gaButtonLambda; only the
                    // string differs.
                    aK.a(
                        "Export Sequence…",
                        null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                        composer,
                        6,
                        0,
                        262142,
                    )
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.c()
                    }
                } else {
                    // Reached only when bit 4 of changed is set and bit 0 is clear.
                    composer.n()
                }
            }
        } as (`as`, androidx.compose.d.n, Int) -> Unit

    /** Per-row delete button label, with theme color and typography. */
    val deleteButtonLambda: (`as`, androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(
            556120920,
            false,
        ) { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
            run {
                androidx.compose.d.q.a(
                    composer,
                    "C741@44399L10,742@44472L11,741@44362L128:ScheduleScreen.kt#omv17a",
                )
                if (composer.a((changed and 0x11) != 16, changed and 1)) {
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.a(
                            556120920,
                            changed,
                            -1,
                            "com.taldarix.nightfront.ui.screens.ComposableSingletons${'$'}ScheduleScreenKt.lambda${'$'}556120920.<anonymous>" +
                                " (ScheduleScreen.kt:741)",
                        )
                    }
                    // The style value is read before the call, and the call also reads G.a.a; both
                    // reads pass composer and 6.
                    val textStyle = G.a.b(composer, 6).o()
                    // The third argument is G.a.a(composer, 6).w(), where every other call in
                    // these objects passes null. The last integer is 131066, which is 4 less than
                    // the 131070 used by activeLabelLambda, the one other call that fills only the
                    // style slot.
                    aK.a(
                        "delete",
                        null,
                        G.a.a(composer, 6).w(),
                        null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        textStyle,
                        composer,
                        6,
                        0,
                        131066,
                    )
                    // As in the other bodies, q.b() is checked again here, and q.c() runs only if
                    // it is true.
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.c()
                    }
                } else {
                    // Taken when (changed and 0x11) equals 16; neither G nor aK.a is called on
                    // this path.
                    composer.n()
                }
            }
        } as (`as`, androidx.compose.d.n, Int) -> Unit
}
