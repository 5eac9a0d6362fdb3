package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.material3.aK

// Composable lambda singletons for the processing screen's buttons and labels.
internal object ProcessingScreenLambdas {
    // Cached composable lambda instances; each wraps a content function under its Compose group key.
    private var scopedContentNeg2116301776Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -2116301776, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContentNeg2116301776(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * Each cast checks only that the object is a Function2 or Function3. The type arguments are
     * erased at runtime, so a mismatch would surface as a ClassCastException at the call site
     * rather than here.
     */
    private var slotContentNeg1477853604Lambda: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1477853604, false,
            { composer: androidx.compose.d.n, changed: Int -> slotContentNeg1477853604(composer, changed) }
        ) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * All of these fields are initialized in declaration order the first time any member of this
     * object is accessed. A failure in one of them would abort the whole object's initialization.
     */
    private var scopedContentNeg1530926601Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1530926601, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContentNeg1530926601(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var scopedContent1521762588Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1521762588, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContent1521762588(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var scopedContentNeg1412185452Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1412185452, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContentNeg1412185452(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var scopedContentNeg1668086069Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1668086069, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContentNeg1668086069(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var scopedContent1939186786Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1939186786, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContent1939186786(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var slotContent1528434490Lambda: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1528434490, false,
            { composer: androidx.compose.d.n, changed: Int -> slotContent1528434490(composer, changed) }
        ) as Function2<androidx.compose.d.n, Int, Unit>
    private var scopedContent1017555746Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1017555746, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContent1017555746(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var scopedContent1254562839Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1254562839, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContent1254562839(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var scopedContent529456324Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            529456324, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContent529456324(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var scopedContent1147730320Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1147730320, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContent1147730320(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    private var slotContentNeg1057471910Lambda: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1057471910, false,
            { composer: androidx.compose.d.n, changed: Int -> slotContentNeg1057471910(composer, changed) }
        ) as Function2<androidx.compose.d.n, Int, Unit>
    private var slotContentNeg807370631Lambda: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -807370631, false,
            { composer: androidx.compose.d.n, changed: Int -> slotContentNeg807370631(composer, changed) }
        ) as Function2<androidx.compose.d.n, Int, Unit>
    private var slotContentNeg843299695Lambda: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -843299695, false,
            { composer: androidx.compose.d.n, changed: Int -> slotContentNeg843299695(composer, changed) }
        ) as Function2<androidx.compose.d.n, Int, Unit>
    private var slotContentNeg1014139152Lambda: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1014139152, false,
            { composer: androidx.compose.d.n, changed: Int -> slotContentNeg1014139152(composer, changed) }
        ) as Function2<androidx.compose.d.n, Int, Unit>
    private var scopedContentNeg1679417422Lambda: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1679417422, false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                scopedContentNeg1679417422(scope, composer, changed)
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Every label function below repeats this shape and differs only in its tag string, its
     * numeric key and the displayed text. A change to the shape here should be made in all of
     * them.
     */
    @JvmStatic
    private fun continueLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5078@330737L16:ProcessingScreen.kt#omv17a")
        // The check is false only when bit 4 of changed is set and bit 0 is clear, because 0x11 is
        // 17 and selects exactly bits 0 and 4. For example, changed = 16 or 18 gives 16 and fails
        // the check, while changed = 0, 1 or 17 gives 0, 1 or 17 and passes it. Bit 0 is also
        // passed on its own as the second argument, either 0 or 1.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            // The same q.b() call also guards the matching q.c() below, so both calls run or
            // neither does, provided its result does not change in between. An early return added
            // between them would leave the first call without its partner.
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -611860494, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-611860494.<anonymous> (ProcessingScreen.kt:5078)"
                )
            }

            // The trailing arguments (composer, 6, 0, 262142) are identical in every label here,
            // and only the first string differs. 262142 is 0x3FFFE, which has bits 1 through 17
            // set and bit 0 clear.
            aK.a(
                "Continue", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            // This branch runs only when the mask check above fails. No label text is emitted and
            // neither q.b() guard is evaluated.
            composer.n()
        }

        // The explicit Unit return matches the Unit result type of the Function3 fields that wrap
        // these functions.
        return Unit
    }

    @JvmStatic
    private fun closeLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5151@334411L13:ProcessingScreen.kt#omv17a")
        // The mask check works the same way as in continueLabel: it fails only when bit 4 of
        // changed is set and bit 0 is clear.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -1380175279, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1380175279.<anonymous> (ProcessingScreen.kt:5151)"
                )
            }

            aK.a(
                "Close", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun cancelLabelAtLine5307(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5307@346983L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    179945005, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$179945005.<anonymous> (ProcessingScreen.kt:5307)"
                )
            }

            // The same "Cancel" text appears in four functions here. Each keeps its own tag string
            // and numeric key, so they remain separate functions rather than one shared label.
            aK.a(
                "Cancel", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun cancelLabelAtLine5490(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5490@357453L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -1928178480, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1928178480.<anonymous> (ProcessingScreen.kt:5490)"
                )
            }

            // This is identical to cancelLabelAtLine5307 except for the tag string and key passed
            // above.
            aK.a(
                "Cancel", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun measureLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5550@360627L15:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    606675287, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$606675287.<anonymous> (ProcessingScreen.kt:5550)"
                )
            }

            aK.a(
                "Measure", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun measureCancelLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5552@360716L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    1274057177, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1274057177.<anonymous> (ProcessingScreen.kt:5552)"
                )
            }

            // This is paired with measureLabel. The two tag strings are close together, but each
            // function keeps its own key.
            aK.a(
                "Cancel", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun stackLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5636@365120L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    912155188, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$912155188.<anonymous> (ProcessingScreen.kt:5636)"
                )
            }

            aK.a(
                "Stack", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun stackCancelLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5638@365207L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    1325967429, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1325967429.<anonymous> (ProcessingScreen.kt:5638)"
                )
            }

            // This is paired with stackLabel in the same way measureCancelLabel is paired with
            // measureLabel.
            aK.a(
                "Cancel", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    /**
     * This label has the Function2 shape (composer, changed) used by the slot fields, unlike the
     * scoped Function3 labels around it.
     */
    @JvmStatic
    private fun destinationFolderLabel(composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5610@363789L26:ProcessingScreen.kt#omv17a")
        // This function takes no scope parameter, so its mask is 3 (bits 0 and 1) rather than
        // 0x11. The check fails only when those two bits read exactly 2. For example, changed = 2
        // or 6 fails the check, while 0, 1 or 3 passes it.
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -527454865, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-527454865.<anonymous> (ProcessingScreen.kt:5610)"
                )
            }

            aK.a(
                "Destination folder", null, 0L, null, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun destinationBrowseLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C5616@364175L15:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    2042168087, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$2042168087.<anonymous> (ProcessingScreen.kt:5616)"
                )
            }

            // The text ends in the single ellipsis character "…", not three dots. browseLabel uses
            // the same character, so both labels render identically.
            aK.a(
                "Browse…", null, 0L, null, 0L, null, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun resetStackingLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6085@393483L34:ProcessingScreen.kt#omv17a")
        // This follows the same mask and guard pattern as the other scoped labels. Only the text
        // and the identifiers passed to q.a differ.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -1283857692, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1283857692.<anonymous> (ProcessingScreen.kt:6085)"
                )
            }

            aK.a(
                "Reset stacking to defaults", null, 0L, null, 0L, null, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun copySettingsFromLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6114@395285L40:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    1653079977, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1653079977.<anonymous> (ProcessingScreen.kt:6114)"
                )
            }

            // This text also ends in the single ellipsis character, as the Browse labels do.
            aK.a(
                "Copy settings from…", null, 0L, null, 0L, null, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun resetToWbppDefaultsLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6270@404738L30:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -1736271572, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1736271572.<anonymous> (ProcessingScreen.kt:6270)"
                )
            }

            aK.a(
                "Reset to WBPP defaults", null, 0L, null, 0L, null, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun resetImageCalibrationLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6525@420597L43:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    476974425, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$476974425.<anonymous> (ProcessingScreen.kt:6525)"
                )
            }

            // The arguments are wrapped across more lines here, but the values match the other
            // label calls apart from the text.
            aK.a(
                "Reset image calibration to defaults", null, 0L, null, 0L,
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0,
                262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun browseLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6568@423112L15:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -160533513, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-160533513.<anonymous> (ProcessingScreen.kt:6568)"
                )
            }

            // The text is identical to destinationBrowseLabel. The two differ only in their tag
            // string and numeric key.
            aK.a(
                "Browse…", null, 0L, null, 0L, null, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun clearLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6569@423210L13:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    71732601, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$71732601.<anonymous> (ProcessingScreen.kt:6569)"
                )
            }

            aK.a(
                "Clear", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun allLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6679@431723L11:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -743416583, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-743416583.<anonymous> (ProcessingScreen.kt:6679)"
                )
            }

            // "All", "None" and selectionCancelLabel below form a set, each with its own tag
            // string and key.
            aK.a(
                "All", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun noneLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6680@431850L12:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -2011292304, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-2011292304.<anonymous> (ProcessingScreen.kt:6680)"
                )
            }

            aK.a(
                "None", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }

    @JvmStatic
    private fun selectionCancelLabel(scope: `as`, composer: androidx.compose.d.n, changed: Int): Unit {
        androidx.compose.d.q.a(composer, "C6682@431977L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.a(
                    -2036277586, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-2036277586.<anonymous> (ProcessingScreen.kt:6682)"
                )
            }

            // This is the fourth "Cancel" label. Like the others, it is kept as a separate
            // function with its own tag and key.
            aK.a(
                "Cancel", null, 0L, null, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) {
                androidx.compose.d.q.c()
            }
        } else {
            composer.n()
        }

        return Unit
    }
}
