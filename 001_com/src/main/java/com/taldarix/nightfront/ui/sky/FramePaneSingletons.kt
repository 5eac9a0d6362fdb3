/*
 * Holds fixed lambdas for the frame pane that are built once when the object is first used and
 * then reused. Each one is made by passing an integer key, false and a body to
 * androidx.compose.d.d.g.a, and the result is cast to Function2 or Function3. Most bodies test the
 * Int argument with a bit mask, pass one fixed string and the composer to aK.a, and call
 * composer.n() when the test fails. Calls to q.a and q.c() around that step run only while q.b()
 * returns true. frameSelectorLambda also stores an empty click lambda in the composer and passes
 * it with frameSelectorLabelLambda to androidx.compose.material3.s.a. Public getters return the
 * stored instances, and frameSelectorLabelLambda is reached only through frameSelectorLambda.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.b.f.`as`
import androidx.compose.d.n
import androidx.compose.d.q
import androidx.compose.material3.aK

/** Shared composable lambda instances used by the frame pane. */
internal object FramePaneSingletons {
    /**
     * Built once when the object initializes, so every read of createPlannedTargetButtonText
     * yields this same instance. The first argument to g.a, 533634197, also appears in the q.a
     * call inside the body and in the lambda$ suffix of its text, and every lambda here keeps
     * those three equal, so a changed key must be changed in all three places. The first lambda
     * parameter, scope, is typed `as` and is never read; it is what makes this a Function3 rather
     * than a Function2.
     */
    private val createPlannedTargetButtonTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(533634197, false, { scope: `as`, composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C516@27670L22:FramePane.kt#xn4nk4")
        // The mask keeps bits 0 and 4 of i, and the test succeeds unless exactly bit 4 is set. For
        // example, i = 16 gives 16 and 17 = 16, so the else branch runs. i = 17 gives 17, and i =
        // 0 gives 0, so both take this branch. The second argument, i and 1, is 0 or 1.
        if (composer.a((i and 17) != 16, i and 1)) {
            // q.b() is checked twice, before and after aK.a, so that the q.a call and the matching
            // q.c() call happen together. Keep both guards if the body changes.
            if (q.b()) {
                // Passes the same key as the g.a call, then i unchanged, then -1, then a text
                // naming this lambda by that key.
                q.a(533634197, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$533634197.<anonymous> (FramePane.kt:516)")
            }
            // Only the string differs between the plain lambdas. The rest of the argument list,
            // with its nulls, zeros, false, the composer and the trailing 6, 0, 262142, is the
            // same at every aK.a call in this object. The text ends in a single ellipsis
            // character, not three dots.
            aK.a("Create planned target…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            // Runs instead of the whole block above when the mask test fails, so neither aK.a nor
            // q.a nor q.c() is called on that path.
            composer.n()
        }
    }) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * Same Function3 shape as createPlannedTargetButtonTextLambda, with key 1112773023 and the
     * string "Reload…", which also ends in a single ellipsis character.
     */
    private val reloadButtonTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(1112773023, false, { scope: `as`, composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C462@24987L22:FramePane.kt#xn4nk4")
        if (composer.a((i and 17) != 16, i and 1)) {
            if (q.b()) {
                q.a(1112773023, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$1112773023.<anonymous> (FramePane.kt:462)")
            }
            aK.a("Reload…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * Paired with keepButtonTextLambda. The two are reached through discardButtonText and
     * keepButtonText, and their texts carry the neighbouring positions 204 and 205.
     */
    private val discardButtonTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(-1720440907, false, { scope: `as`, composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C204@11615L23:FramePane.kt#xn4nk4")
        if (composer.a((i and 17) != 16, i and 1)) {
            if (q.b()) {
                q.a(-1720440907, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$-1720440907.<anonymous> (FramePane.kt:204)")
            }
            aK.a("Discard", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * Same mask, guards and argument list as discardButtonTextLambda. Only the key and the string
     * "Keep" differ.
     */
    private val keepButtonTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(1224116279, false, { scope: `as`, composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C205@11718L20:FramePane.kt#xn4nk4")
        if (composer.a((i and 17) != 16, i and 1)) {
            if (q.b()) {
                q.a(1224116279, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$1224116279.<anonymous> (FramePane.kt:205)")
            }
            aK.a("Keep", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * Function2 form: there is no scope parameter, so the Int argument is the second parameter and
     * the mask changes to 3 against 2.
     */
    private val mapOptionTextLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(-2005461733, false, { composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C271@14816L24:FramePane.kt#xn4nk4")
        // Keeps bits 0 and 1 of i, and the block is skipped only when exactly bit 1 is set. For
        // example, i = 2 gives 2 and 3 = 2, so composer.n() runs. i = 3 gives 3 and i = 0 gives 0,
        // and both call aK.a.
        if (composer.a((i and 3) != 2, i and 1)) {
            if (q.b()) {
                q.a(-2005461733, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$-2005461733.<anonymous> (FramePane.kt:271)")
            }
            aK.a("Map", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * Same Function2 shape as mapOptionTextLambda, with key 1832610962 and the string "Grid".
     */
    private val gridOptionTextLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(1832610962, false, { composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C274@15018L25:FramePane.kt#xn4nk4")
        if (composer.a((i and 3) != 2, i and 1)) {
            if (q.b()) {
                q.a(1832610962, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$1832610962.<anonymous> (FramePane.kt:274)")
            }
            aK.a("Grid", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * Has no public getter. The only reference to it in this object is the third argument of
     * androidx.compose.material3.s.a inside frameSelectorLambda, so changing its string changes
     * what that call receives.
     */
    private val frameSelectorLabelLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(1424587347, false, { composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C277@15161L21:FramePane.kt#xn4nk4")
        if (composer.a((i and 3) != 2, i and 1)) {
            if (q.b()) {
                q.a(1424587347, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$1424587347.<anonymous> (FramePane.kt:277)")
            }
            aK.a("Frame", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * Paired with the discard and keep lambdas: their texts carry positions 202, 204 and 205. It
     * uses the Function2 mask because it takes no scope parameter.
     */
    private val discardFrameTitleLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(-1278802436, false, { composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C202@11432L29:FramePane.kt#xn4nk4")
        if (composer.a((i and 3) != 2, i and 1)) {
            if (q.b()) {
                q.a(-1278802436, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$-1278802436.<anonymous> (FramePane.kt:202)")
            }
            aK.a("Discard this frame?", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * Unlike the others, this body makes no aK.a call. It gets a click lambda from the composer
     * and passes it, with frameSelectorLabelLambda, to androidx.compose.material3.s.a. Its fixed
     * string lists two positions, matching the two calls that follow.
     */
    private val frameSelectorLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(1786230048, false, { composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C277@15147L2,277@15109L76:FramePane.kt#xn4nk4")
        // Same 3-against-2 mask as the other Function2 lambdas, so with i = 2 neither the stored
        // lambda nor the s.a call is touched.
        if (composer.a((i and 3) != 2, i and 1)) {
            if (q.b()) {
                q.a(1786230048, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$1786230048.<anonymous> (FramePane.kt:277)")
            }
            // Remembered no-op click handler
            q.a(composer, -1419840606, "CC(remember):FramePane.kt#9igjgp")
            // The value returned here is compared by identity, not by equality, against n.a.a() on
            // the next line.
            val rememberedValue = composer.s()
            // When the stored value is the n.a.a() object, for example on the first run, a new
            // empty lambda is made, passed to composer.a and used. Otherwise the stored value is
            // used, so later runs pass the same click instance.
            val onClickValue = if (rememberedValue === n.a.a()) {
                val created: Function0<Unit> = {}
                composer.a(created)
                created
            } else {
                // The stored value is used without checking its type here. The cast two lines down
                // throws ClassCastException if it is not a Function0.
                rememberedValue
            }
            // The unchecked cast relies on the earlier stored value having been the Function0
            // created above.
            val onClick = onClickValue as Function0<Unit>
            q.a(composer)
            // The arguments are true, the empty click lambda and frameSelectorLabelLambda,
            // followed by nulls, false, the composer and the ints 438, 0, 4088. These trailing
            // ints differ from the 6, 0, 262142 used at every aK.a call.
            androidx.compose.material3.s.a(true, onClick, frameSelectorLabelLambda, null, false, null, null, null, null, null, null, null, composer, 438, 0, 4088)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * Same Function3 shape as the other button texts, with key -1309561649. The negative key is
     * used as-is in the g.a call, in q.a and in the lambda$ suffix.
     */
    private val cancelButtonTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(-1309561649, false, { scope: `as`, composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C561@29649L22:FramePane.kt#xn4nk4")
        if (composer.a((i and 17) != 16, i and 1)) {
            if (q.b()) {
                q.a(-1309561649, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$-1309561649.<anonymous> (FramePane.kt:561)")
            }
            aK.a("Cancel", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * Function3 with key -20397533 and the string "New frame". Every other step follows the
     * pattern of createPlannedTargetButtonTextLambda.
     */
    private val newFrameButtonTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(-20397533, false, { scope: `as`, composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C529@28237L25:FramePane.kt#xn4nk4")
        if (composer.a((i and 17) != 16, i and 1)) {
            if (q.b()) {
                q.a(-20397533, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$-20397533.<anonymous> (FramePane.kt:529)")
            }
            aK.a("New frame", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * Paired with decreaseButtonTextLambda. The texts carry positions 375 and 377, and the two
     * strings differ in character kind, as noted there.
     */
    private val increaseButtonTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(-99489546, false, { scope: `as`, composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C377@20524L20:FramePane.kt#xn4nk4")
        if (composer.a((i and 17) != 16, i and 1)) {
            if (q.b()) {
                q.a(-99489546, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$-99489546.<anonymous> (FramePane.kt:377)")
            }
            // An ASCII plus sign. The matching decrease string is a Unicode minus sign, not an
            // ASCII hyphen, so a search for one will not find the other.
            aK.a("+", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * Function2 with key -291276955. Its text position, 549, lies between those of the cancel
     * (561) and create-and-save (559) lambdas and the new-frame (529) lambda.
     */
    private val nameLabelLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(-291276955, false, { composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C549@29028L20:FramePane.kt#xn4nk4")
        if (composer.a((i and 3) != 2, i and 1)) {
            if (q.b()) {
                q.a(-291276955, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$-291276955.<anonymous> (FramePane.kt:549)")
            }
            aK.a("Name", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * Paired with narrowbandOptionTextLambda. The texts carry positions 421 and 424, and both use
     * the Function2 mask.
     */
    private val broadbandOptionTextLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(-798878951, false, { composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C421@22499L25:FramePane.kt#xn4nk4")
        if (composer.a((i and 3) != 2, i and 1)) {
            if (q.b()) {
                q.a(-798878951, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$-798878951.<anonymous> (FramePane.kt:421)")
            }
            aK.a("Broadband", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * Function2 with key 456645221 and a full sentence as its string, including the final period.
     */
    private val noConfigTextLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(456645221, false, { composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C306@16471L26:FramePane.kt#xn4nk4")
        if (composer.a((i and 3) != 2, i and 1)) {
            if (q.b()) {
                q.a(456645221, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$456645221.<anonymous> (FramePane.kt:306)")
            }
            aK.a("No config is open.", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * Function2 with key 292568736. Its string ends in a single ellipsis character, like the
     * reload and planned-target strings.
     */
    private val openConfigTextLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(292568736, false, { composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C319@17043L27:FramePane.kt#xn4nk4")
        if (composer.a((i and 3) != 2, i and 1)) {
            if (q.b()) {
                q.a(292568736, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$292568736.<anonymous> (FramePane.kt:319)")
            }
            aK.a("Open a config…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * Function2 with key 765574943 and the one-character string "%". Its text position, 365, is
     * next to pixelSuffixLambda's 368.
     */
    private val percentSuffixLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(765574943, false, { composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C365@19818L23:FramePane.kt#xn4nk4")
        if (composer.a((i and 3) != 2, i and 1)) {
            if (q.b()) {
                q.a(765574943, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$765574943.<anonymous> (FramePane.kt:365)")
            }
            aK.a("%", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * Function2 with key 1441267552 and the string "px". Apart from those, its body matches
     * percentSuffixLambda.
     */
    private val pixelSuffixLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(1441267552, false, { composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C368@20044L22:FramePane.kt#xn4nk4")
        if (composer.a((i and 3) != 2, i and 1)) {
            if (q.b()) {
                q.a(1441267552, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$1441267552.<anonymous> (FramePane.kt:368)")
            }
            aK.a("px", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * Function3 with key 1702919999. Its scope parameter is unused, like that of the increase
     * lambda.
     */
    private val decreaseButtonTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(1702919999, false, { scope: `as`, composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C375@20314L21:FramePane.kt#xn4nk4")
        if (composer.a((i and 17) != 16, i and 1)) {
            if (q.b()) {
                q.a(1702919999, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$1702919999.<anonymous> (FramePane.kt:375)")
            }
            // The single character here is the Unicode minus sign. Replacing it with an ASCII
            // hyphen changes the string passed to aK.a.
            aK.a("−", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * Function2 with key 445046146 and the string "Narrowband". It mirrors
     * broadbandOptionTextLambda.
     */
    private val narrowbandOptionTextLambda: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(445046146, false, { composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C424@22716L26:FramePane.kt#xn4nk4")
        if (composer.a((i and 3) != 2, i and 1)) {
            if (q.b()) {
                q.a(445046146, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$445046146.<anonymous> (FramePane.kt:424)")
            }
            aK.a("Narrowband", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function2<androidx.compose.d.n, Int, Unit>
    /**
     * Function3 with key 2142023442. Other than the key and the string "Dismiss", it follows the
     * shared pattern.
     */
    private val dismissButtonTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(2142023442, false, { scope: `as`, composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C446@24140L23:FramePane.kt#xn4nk4")
        if (composer.a((i and 17) != 16, i and 1)) {
            if (q.b()) {
                q.a(2142023442, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$2142023442.<anonymous> (FramePane.kt:446)")
            }
            aK.a("Dismiss", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * Function3 with key 1281627943. Its text position, 526, is next to newFrameButtonTextLambda's
     * 529.
     */
    private val moveAndSaveButtonTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(1281627943, false, { scope: `as`, composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C526@28086L20:FramePane.kt#xn4nk4")
        if (composer.a((i and 17) != 16, i and 1)) {
            if (q.b()) {
                q.a(1281627943, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$1281627943.<anonymous> (FramePane.kt:526)")
            }
            aK.a("Move and save", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * Function3 with key 1586452045. Its text position, 559, is next to cancelButtonTextLambda's
     * 561.
     */
    private val createAndSaveButtonTextLambda: Function3<`as`, androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(1586452045, false, { scope: `as`, composer: androidx.compose.d.n, i: Int ->
        q.a(composer, "C559@29520L30:FramePane.kt#xn4nk4")
        if (composer.a((i and 17) != 16, i and 1)) {
            if (q.b()) {
                q.a(1586452045, i, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$FramePaneKt.lambda\$1586452045.<anonymous> (FramePane.kt:559)")
            }
            aK.a("Create and save", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }) as Function3<`as`, androidx.compose.d.n, Int, Unit>
    /**
     * Each getter returns the stored field and builds nothing, so repeated reads give the
     * identical lambda object. Comparing two reads with === is therefore true.
     */
    val discardButtonText: Function3<`as`, androidx.compose.d.n, Int, Unit>
        get() = discardButtonTextLambda

    val keepButtonText: Function3<`as`, androidx.compose.d.n, Int, Unit>
        get() = keepButtonTextLambda

    val discardFrameTitle: Function2<androidx.compose.d.n, Int, Unit>
        get() = discardFrameTitleLambda

    val mapOptionText: Function2<androidx.compose.d.n, Int, Unit>
        get() = mapOptionTextLambda

    val gridOptionText: Function2<androidx.compose.d.n, Int, Unit>
        get() = gridOptionTextLambda

    /**
     * Returns frameSelectorLambda, which in turn reaches frameSelectorLabelLambda. That label has
     * no getter of its own.
     */
    val frameSelector: Function2<androidx.compose.d.n, Int, Unit>
        get() = frameSelectorLambda

    val noConfigText: Function2<androidx.compose.d.n, Int, Unit>
        get() = noConfigTextLambda

    val openConfigText: Function2<androidx.compose.d.n, Int, Unit>
        get() = openConfigTextLambda

    val percentSuffix: Function2<androidx.compose.d.n, Int, Unit>
        get() = percentSuffixLambda

    val pixelSuffix: Function2<androidx.compose.d.n, Int, Unit>
        get() = pixelSuffixLambda

    val decreaseButtonText: Function3<`as`, androidx.compose.d.n, Int, Unit>
        get() = decreaseButtonTextLambda

    val increaseButtonText: Function3<`as`, androidx.compose.d.n, Int, Unit>
        get() = increaseButtonTextLambda

    val broadbandOptionText: Function2<androidx.compose.d.n, Int, Unit>
        get() = broadbandOptionTextLambda

    val narrowbandOptionText: Function2<androidx.compose.d.n, Int, Unit>
        get() = narrowbandOptionTextLambda

    val dismissButtonText: Function3<`as`, androidx.compose.d.n, Int, Unit>
        get() = dismissButtonTextLambda

    val reloadButtonText: Function3<`as`, androidx.compose.d.n, Int, Unit>
        get() = reloadButtonTextLambda

    /**
     * Declared after reloadButtonText even though its field is declared first. The getters' order
     * does not follow the fields' order, so look a getter up by name rather than by position.
     */
    val createPlannedTargetButtonText: Function3<`as`, androidx.compose.d.n, Int, Unit>
        get() = createPlannedTargetButtonTextLambda

    val moveAndSaveButtonText: Function3<`as`, androidx.compose.d.n, Int, Unit>
        get() = moveAndSaveButtonTextLambda

    val newFrameButtonText: Function3<`as`, androidx.compose.d.n, Int, Unit>
        get() = newFrameButtonTextLambda

    val createAndSaveButtonText: Function3<`as`, androidx.compose.d.n, Int, Unit>
        get() = createAndSaveButtonTextLambda

    val cancelButtonText: Function3<`as`, androidx.compose.d.n, Int, Unit>
        get() = cancelButtonTextLambda

    /**
     * The last getter. The object has no other members, so every value used outside it comes
     * through one of these getters.
     */
    val nameLabel: Function2<androidx.compose.d.n, Int, Unit>
        get() = nameLabelLambda

}
