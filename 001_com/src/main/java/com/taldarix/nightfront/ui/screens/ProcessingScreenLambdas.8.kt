package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.d.q
import androidx.compose.material3.aK

// Composable lambda slots of the processing screen, and the bodies of its label and button texts.
internal object ProcessingScreenLambdas {
    /**
     * Each slot is created once, when the object is first accessed, and then shared. Every Int key
     * passed first here is different from the others, so a new slot needs its own key rather than
     * a copied one. Type arguments are erased, so the cast checks only the Function2 interface at
     * runtime. A lambda with the wrong parameter types fails only when the slot is invoked.
     */
    val DefaultLabelContent: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            824580054,
            false,
            ::activeProjectsHeader,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Function3 slots take an `as` receiver before the composer and the Int. Their bodies test
     * changed against 0x11 instead of 3.
     */
    val FolderNameSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -152067084,
            false,
            ::startLabel,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    val OffsetSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -334508795,
            false,
            ::cancelLabel2,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    val GainModeSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            979835744,
            false,
            ::stackAllActiveLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    val StatusSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1771258827,
            false,
            ::ellipsisLabel,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    val RejectedSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -2026531221,
            false,
            ::renameLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    val ProcessingCancelSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1561002483,
            false,
            ::blinkInboxLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    val AdoptLayoutSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1477853604,
            false,
            ::blinkOriginalsLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    val NotNowSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -704811653,
            false,
            ::blinkCalibratedLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    val ApplySlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1862595628,
            false,
            ::blinkLabel,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    val ApplyGainSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1707467872,
            false,
            ::chooseLabel,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    val ApplyStatusSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            160475581,
            false,
            ::noMasterBiasLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    val ApplyOptionSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            220814822,
            false,
            ::clearBackToRulesLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    val RestoreSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1624935728,
            false,
            ::moveToLibraryUpLabel,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    val CancelDialogSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1237080711,
            false,
            ::moveToLibraryLabel,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    val ApplyAndStackSlot: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1989341466,
            false,
            ::leaveBlankHintLabel,
        ) as Function2<androidx.compose.d.n, Int, Unit>

    val CancelConfirmSlot: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1506850806,
            false,
            ::saveLabel,
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * A receiver-taking body. The `as` scope is passed in, but the emitted text does not depend on
     * it.
     */
    private fun ProcessingCancelButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        // This string is different in every body here. A body copied to make a new one needs its
        // own string.
        q.a(composer, "C4423@292020L14:ProcessingScreen.kt#omv17a")
        // Worked numbers for the test: changed = 16 gives 16 and 0x11 = 16, so the first argument
        // is false. changed = 17 or 0 gives true. The second argument passes bit 0 of changed as
        // it is.
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            // This check and the one around q.c() stay paired. The q.a call inside it and q.c()
            // bracket the text, so keep any early return out of the span between them.
            if (q.b()) {
                // The first number equals the suffix after lambda$ in the string. The two are kept
                // in step in every body of this object.
                q.a(
                    1254562839,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}1254562839.<anonymous> (ProcessingScreen.kt:4423)",
                )
            }
            // Plain button texts here share this exact argument list, and only the string differs.
            aK.a("Cancel", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            // Reached when the test is false, for example changed = 16. No text is emitted on this
            // path.
            composer.n()
        }
    }

    /**
     * A body without a receiver. Its test uses mask 3 instead of 0x11.
     */
    private fun FolderNameLabel(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4413@291136L19:ProcessingScreen.kt#omv17a")
        // Worked numbers: changed = 2 gives 2 and 3 = 2, so the first argument is false. changed =
        // 3 or 0 gives true.
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    1916130605,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}1916130605.<anonymous> (ProcessingScreen.kt:4413)",
                )
            }
            aK.a("Folder name", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            // Reached when the test is false, for example changed = 2. No text is emitted on this
            // path.
            composer.n()
        }
    }

    private fun AdoptManagedLayoutText(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4446@293394L29:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    529456324,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}529456324.<anonymous> (ProcessingScreen.kt:4446)",
                )
            }
            // The trailing … is a single character, not three periods.
            aK.a("Adopt managed layout…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun NotNowButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4513@297287L15:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    1147730320,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}1147730320.<anonymous> (ProcessingScreen.kt:4513)",
                )
            }
            aK.a("Not now", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun DefaultOffsetText(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4542@298938L22:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1057471910,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-1057471910.<anonymous> (ProcessingScreen.kt:4542)",
                )
            }
            aK.a("Default offset", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun NotStatedOffsetText(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4543@298996L32:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    -807370631,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-807370631.<anonymous> (ProcessingScreen.kt:4543)",
                )
            }
            // "not stated", "Completed" and "rejected" are the only texts here that pass 1 as the
            // fifteenth argument and 24576, 245758 as the last two. All the others pass 0, 0 and
            // 262142. Since 262142 − 245758 = 16384, making one of these calls match the others
            // means changing all three values together.
            aK.a("not stated", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 6, 24576, 245758)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun DefaultReadoutModeText(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4548@299254L28:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    -843299695,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-843299695.<anonymous> (ProcessingScreen.kt:4548)",
                )
            }
            aK.a("Default readout mode", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun NotStatedReadoutModeText(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4549@299318L32:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1014139152,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-1014139152.<anonymous> (ProcessingScreen.kt:4549)",
                )
            }
            // Same argument pattern as NotStatedOffsetText. The two bodies differ only in their
            // keys and strings.
            aK.a("not stated", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 6, 24576, 245758)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun ApplyButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4565@300119L13:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1679417422,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-1679417422.<anonymous> (ProcessingScreen.kt:4565)",
                )
            }
            aK.a("Apply", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun HighGainModeText(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4596@301935L29:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    1246941646,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}1246941646.<anonymous> (ProcessingScreen.kt:4596)",
                )
            }
            // The label is shown exactly as written, including the leading "1 = ".
            aK.a("1 = HighGainMode16BIT", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun ApplyGainButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4604@302357L13:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -16705099,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-16705099.<anonymous> (ProcessingScreen.kt:4604)",
                )
            }
            aK.a("Apply", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun CompletedText(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4656@305442L49:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    -2045340904,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-2045340904.<anonymous> (ProcessingScreen.kt:4656)",
                )
            }
            // Uses the same 1, 24576, 245758 pattern as the "not stated" texts, not the button
            // pattern.
            aK.a("Completed", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 6, 24576, 245758)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun ApplyStatusButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4677@306576L13:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    866748177,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}866748177.<anonymous> (ProcessingScreen.kt:4677)",
                )
            }
            aK.a("Apply", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun RejectedText(
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4700@308176L30:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 3 != 2, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1852069932,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-1852069932.<anonymous> (ProcessingScreen.kt:4700)",
                )
            }
            // Uses the same 1, 24576, 245758 pattern as "not stated" and "Completed".
            aK.a("rejected", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 6, 24576, 245758)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun ApplyOptionButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4714@309002L13:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -95563589,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-95563589.<anonymous> (ProcessingScreen.kt:4714)",
                )
            }
            aK.a("Apply", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun RestoreButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C4845@316818L15:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -394699015,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-394699015.<anonymous> (ProcessingScreen.kt:4845)",
                )
            }
            aK.a("Restore", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun CancelDialogButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C5005@326494L14:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    1162120101,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}1162120101.<anonymous> (ProcessingScreen.kt:5005)",
                )
            }
            // Same text as ProcessingCancelButton and CancelConfirmButton. Each is still a
            // separate body with its own key and string.
            aK.a("Cancel", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun ApplyAndStackButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C5007@326636L23:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -2010022702,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-2010022702.<anonymous> (ProcessingScreen.kt:5007)",
                )
            }
            // Like the other receiver bodies, the text is emitted only when changed and 0x11 is
            // not 16.
            aK.a("Apply and stack", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun CancelConfirmButton(
        scope: `as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C5075@330547L14:ProcessingScreen.kt#omv17a")
        if (composer.a(changed and 0x11 != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1734684987,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons${"$"}ProcessingScreenKt.lambda${'$'}-1734684987.<anonymous> (ProcessingScreen.kt:5075)",
                )
            }
            aK.a("Cancel", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

}
