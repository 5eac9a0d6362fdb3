/*
 * Holds two lambdas in object fields, so each is built once, the first time the object is used,
 * and the same instance is returned on every later read. Each is created by passing a fixed
 * integer key and false to g.a. Both bodies take the same path: record a string on the composer,
 * test the changed flags, then either pass a literal string to aK.a between paired q.b() guards or
 * call composer.n(). They differ only in the text, in the key, and in whether a value from
 * G.a.b(composer, 6).n() is passed along with the text.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.material3.G
import androidx.compose.material3.aK

/**
 * Cached composable lambdas used as button content on the recommender screen.
 */
internal object RecommenderScreenSingletons {
    /** "Analyze" button label. */
    val analyzeButtonLambda: (`as`, androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(
            -1196485241,
            false,
        ) { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
            run {
                // This runs before the flag test, so it happens on every call, including the calls
                // that take the else branch.
                androidx.compose.d.q.a(
                    composer,
                    "C117@6392L29:RecommenderScreen.kt#omv17a",
                )
                // (changed and 0x11) != 16 is false only when bit 4 is set and bit 0 is clear. For
                // example, changed = 16 gives 16 and goes to the else branch, while changed = 17
                // gives 17 and changed = 0 gives 0, and both of those pass true. The value changed
                // and 1 is passed as the second argument.
                if (composer.a((changed and 0x11) != 16, changed and 1)) {
                    if (androidx.compose.d.q.b()) {
                        // The first argument matches the key given to g.a above, so each body
                        // reports the same integer it was built with.
                        androidx.compose.d.q.a(
                            -1196485241,
                            changed,
                            -1,
                            "com.taldarix.nightfront.ui.screens.ComposableSingletons${'$'}RecommenderScreenKt.lambda${'$'}-1196485241.<anonymous>" +
                                " (RecommenderScreen.kt:117)",
                        )
                    }
                    aK.a(
                        "Analyze",
                        null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                        composer,
                        6,
                        0,
                        262142,
                    )
                    // q.b() is checked again instead of reusing the earlier result, so q.c() runs
                    // only when q.b() is true at this point too.
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.c()
                    }
                } else {
                    // This is reached when bit 4 of changed is set and bit 0 is clear; aK.a is not
                    // called on this path.
                    composer.n()
                }
            }
        } as (`as`, androidx.compose.d.n, Int) -> Unit

    /** "→ Active" label, drawn in the theme's typography style. */
    val activeLabelLambda: (`as`, androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(
            -997708771,
            false,
        ) { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
            run {
                androidx.compose.d.q.a(
                    composer,
                    "C455@24401L10,455@24352L72:RecommenderScreen.kt#omv17a",
                )
                if (composer.a((changed and 0x11) != 16, changed and 1)) {
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.a(
                            -997708771,
                            changed,
                            -1,
                            "com.taldarix.nightfront.ui.screens.ComposableSingletons${'$'}RecommenderScreenKt.lambda${'$'}-997708771.<anonymous>" +
                                " (RecommenderScreen.kt:455)",
                        )
                    }
                    // The argument order is the same as in analyzeButtonLambda, except that the
                    // value from G.a.b(composer, 6).n() fills the slot that is null there. The
                    // last integer is 131070 instead of 262142; 262142 - 131070 = 131072, which is
                    // a single bit.
                    aK.a(
                        "→ Active",
                        null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        G.a.b(composer, 6).n(),
                        composer,
                        6,
                        0,
                        131070,
                    )
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.c()
                    }
                } else {
                    composer.n()
                }
            }
        } as (`as`, androidx.compose.d.n, Int) -> Unit
}
