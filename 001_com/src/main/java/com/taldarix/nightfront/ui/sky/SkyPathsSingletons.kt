/*
 * Holds seven label lambdas for the sky paths section, each created once by handing g.a a fixed
 * integer key, the value false and a body. Six bodies take three parameters (an `as` scope, an n
 * composer and a changed flag int), and one takes only the composer and the flag. Every body runs
 * the same sequence. It records a string marker with q.a, then tests the flag bits through
 * composer.a. When that returns true, it passes one fixed label string to aK.a inside a
 * q.b()-guarded q.a/q.c pair. Otherwise it calls composer.n() and passes no label.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.b.f.`as`
import androidx.compose.d.n
import androidx.compose.d.q
import androidx.compose.material3.aK
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/** Cached composable lambdas that draw the button and field labels of the sky paths section. */
internal object SkyPathsSingletons {
    /**
     * The key 910426718 given to g.a is repeated as the first argument of the inner q.a call; each
     * field repeats its own key in both places.
     */
    val manageOnMapLambda: Function3<`as`, n, Int, Unit> =
        androidx.compose.d.d.g.a(910426718, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C106@5442L25:SkyPathsSection.kt#xn4nk4")
            // In Kotlin the infix and binds tighter than !=, so this tests (changed and 0x11) !=
            // 16: changed = 16 gives 16 and takes the else branch, while changed = 17 or 0 gives
            // true; the low bit is passed separately as the second argument.
            if (composer.a(changed and 0x11 != 16, changed and 0b1)) {
                // q.b() is checked again before q.c() below, so the q.a/q.c pair is made only when
                // it reports true.
                if (q.b()) q.a(
                    910426718,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyPathsSectionKt.lambda\$910426718.<anonymous> (SkyPathsSection.kt:106)"
                )
                // Only the label string differs between fields; the remaining arguments, including
                // the trailing 6, 0, 262142, are identical in every lambda.
                aK.a("Manage on the map…", null, 0L, null, 0L, null, null, null, 0L, null,
                    null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
                if (q.b()) {
                    q.c()
                }
            } else {
                // Reached when composer.a returns false; nothing is passed to aK.a on this path.
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    val pointAtCopyLambda: Function3<`as`, n, Int, Unit> =
        androidx.compose.d.d.g.a(502842887, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C122@6286L32:SkyPathsSection.kt#xn4nk4")
            if (composer.a(changed and 0x11 != 16, changed and 0b1)) {
                if (q.b()) q.a(
                    502842887,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyPathsSectionKt.lambda\$502842887.<anonymous> (SkyPathsSection.kt:122)"
                )
                aK.a("Point at a copy…", null, 0L, null, 0L, null, null, null, 0L, null,
                    null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
                if (q.b()) {
                    q.c()
                }
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * Same structure as the fields above; only the key, the marker string and the label change.
     */
    val useNinaOwnLambda: Function3<`as`, n, Int, Unit> =
        androidx.compose.d.d.g.a(-995493790, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C130@6630L34:SkyPathsSection.kt#xn4nk4")
            if (composer.a(changed and 0x11 != 16, changed and 0b1)) {
                if (q.b()) q.a(
                    -995493790,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyPathsSectionKt.lambda\$-995493790.<anonymous> (SkyPathsSection.kt:130)"
                )
                aK.a("Use NINA's own", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L,
                    0, false, 0, 0, null, null, composer, 6, 0, 262142)
                if (q.b()) {
                    q.c()
                }
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * clearButtonLambda and clearConfirmLambda pass the same "Clear" label but use different keys,
     * so they remain two separate instances.
     */
    val clearButtonLambda: Function3<`as`, n, Int, Unit> =
        androidx.compose.d.d.g.a(769457435, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C147@7668L24:SkyPathsSection.kt#xn4nk4")
            if (composer.a(changed and 0x11 != 16, changed and 0b1)) {
                if (q.b()) q.a(
                    769457435,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyPathsSectionKt.lambda\$769457435.<anonymous> (SkyPathsSection.kt:147)"
                )
                aK.a("Clear", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                    0, 0, null, null, composer, 6, 0, 262142)
                if (q.b()) {
                    q.c()
                }
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    val clearConfirmLambda: Function3<`as`, n, Int, Unit> =
        androidx.compose.d.d.g.a(1005135610, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C156@8192L24:SkyPathsSection.kt#xn4nk4")
            if (composer.a(changed and 0x11 != 16, changed and 0b1)) {
                if (q.b()) q.a(
                    1005135610,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyPathsSectionKt.lambda\$1005135610.<anonymous> (SkyPathsSection.kt:156)"
                )
                aK.a("Clear", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                    0, 0, null, null, composer, 6, 0, 262142)
                if (q.b()) {
                    q.c()
                }
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * Unlike the other fields, this is a Function2 with no `as` scope parameter, so its flag test
     * below uses a different mask.
     */
    val galleryFolderLambda: Function2<n, Int, Unit> =
        androidx.compose.d.d.g.a(-1923409117, false) { composer: n, changed: Int ->
            q.a(composer, "C168@8762L33:SkyPathsSection.kt#xn4nk4")
            // (changed and 0b11) is compared with 0b10: changed = 2 gives equality and the else
            // branch, while 0, 1 or 3 run the body.
            if (composer.a(changed and 0b11 != 0b10, changed and 0b1)) {
                if (q.b()) q.a(
                    -1923409117,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyPathsSectionKt.lambda\$-1923409117.<anonymous> (SkyPathsSection.kt:168)"
                )
                aK.a("Gallery folder", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L,
                    0, false, 0, 0, null, null, composer, 6, 0, 262142)
                if (q.b()) {
                    q.c()
                }
            } else {
                composer.n()
            }
        } as Function2<n, Int, Unit>

    /**
     * Follows the same three-parameter pattern as the first five fields, with its own key
     * 713040967 and the label "Change…".
     */
    val changeLambda: Function3<`as`, n, Int, Unit> =
        androidx.compose.d.d.g.a(713040967, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C175@9254L25:SkyPathsSection.kt#xn4nk4")
            if (composer.a(changed and 0x11 != 16, changed and 0b1)) {
                if (q.b()) q.a(
                    713040967,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyPathsSectionKt.lambda\$713040967.<anonymous> (SkyPathsSection.kt:175)"
                )
                aK.a("Change…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 6, 0, 262142)
                if (q.b()) {
                    q.c()
                }
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>
}
