/*
 * Holds three lambdas, each built once through g.a with its own fixed key and false. Each one
 * passes a single literal string to aK.a. All three take only a composer and a changed value, so
 * they share the two-bit flag test on mask 3. They also share the trailing arguments 6, 0 and
 * 262142, with every optional slot set to null, 0L, 0 or false. Apart from the key, the recorded
 * string and the text, the three bodies are line-for-line alike.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.material3.aK

/**
 * Cached composable lambdas used as labels on the site screen.
 */
internal object SiteScreenSingletons {
    /** "Site Name (optional)" label. */
    val siteNameLambda: (androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(
            -2107419631,
            false,
        ) { composer: androidx.compose.d.n, changed: Int ->
            run {
                // The string is recorded on every call, before the flag test decides whether the
                // text call runs.
                androidx.compose.d.q.a(
                    composer,
                    "C57@2982L28:SiteScreen.kt#omv17a",
                )
                // (changed and 3) != 2 is false for changed = 2 or 6, which go to composer.n();
                // values such as 0, 1 or 3 pass and reach aK.a. The second argument is changed and
                // 1.
                if (composer.a((changed and 3) != 2, changed and 1)) {
                    if (androidx.compose.d.q.b()) {
                        // This call is made only when q.b() returns true, and its first argument
                        // repeats the key passed to g.a for this field.
                        androidx.compose.d.q.a(
                            -2107419631,
                            changed,
                            -1,
                            "com.taldarix.nightfront.ui.screens.ComposableSingletons${'$'}SiteScreenKt.lambda${'$'}-2107419631.<anonymous>" +
                                " (SiteScreen.kt:57)",
                        )
                    }
                    // The trailing 6, 0 and 262142 are identical in all three lambdas in this
                    // object.
                    aK.a(
                        "Site Name (optional)",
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
                    // Reached when bit 1 of changed is set and bit 0 is clear.
                    composer.n()
                }
            }
        } as (androidx.compose.d.n, Int) -> Unit

    /** "API Key (optional)" label. */
    val apiKeyLambda: (androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(
            1555871098,
            false,
        ) { composer: androidx.compose.d.n, changed: Int ->
            run {
                androidx.compose.d.q.a(
                    composer,
                    "C110@5879L26:SiteScreen.kt#omv17a",
                )
                // Same test as siteNameLambda: changed = 2 skips the body, and changed = 3 runs
                // it.
                if (composer.a((changed and 3) != 2, changed and 1)) {
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.a(
                            1555871098,
                            changed,
                            -1,
                            "com.taldarix.nightfront.ui.screens.ComposableSingletons${'$'}SiteScreenKt.lambda${'$'}1555871098.<anonymous>" +
                                " (SiteScreen.kt:110)",
                        )
                    }
                    // Only the string differs from the call in siteNameLambda.
                    aK.a(
                        "API Key (optional)",
                        null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                        composer,
                        6,
                        0,
                        262142,
                    )
                    if (androidx.compose.d.q.b()) {
                        // This closing call pairs with the guarded q.a above, and it runs only
                        // when q.b() is true at this point.
                        androidx.compose.d.q.c()
                    }
                } else {
                    composer.n()
                }
            }
        } as (androidx.compose.d.n, Int) -> Unit

    /** "Timezone (IANA, optional)" label. */
    val timezoneLambda: (androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(
            270798268,
            false,
        ) { composer: androidx.compose.d.n, changed: Int ->
            run {
                androidx.compose.d.q.a(
                    composer,
                    "C229@10812L33:SiteScreen.kt#omv17a",
                )
                // The same mask-3 test again, because this lambda also takes no receiver
                // parameter.
                if (composer.a((changed and 3) != 2, changed and 1)) {
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.a(
                            270798268,
                            changed,
                            -1,
                            "com.taldarix.nightfront.ui.screens.ComposableSingletons${'$'}SiteScreenKt.lambda${'$'}270798268.<anonymous>" +
                                " (SiteScreen.kt:229)",
                        )
                    }
                    // Same argument list as the other two calls in this object, with the timezone
                    // text.
                    aK.a(
                        "Timezone (IANA, optional)",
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
                    // Taken for changed = 2 or 6; nothing is passed to aK.a on this path.
                    composer.n()
                }
            }
        } as (androidx.compose.d.n, Int) -> Unit
}
