/*
 * Builds read-only function values that each hand one fixed string to aK.a. They are built once,
 * when ImagingSystemLambdas is first accessed, as with any Kotlin object. Every value comes from
 * androidx.compose.d.d.g.a, given a numeric key, false and a lambda that takes either (composer,
 * changed) or an ignored `as` value plus those two. Each lambda first calls androidx.compose.d.q.a
 * with the composer and a marker string, then asks composer.a, using bits of changed, whether to
 * go on. On true it calls aK.a inside a q.a/q.c pair that is guarded by q.b(); on false it calls
 * composer.n() instead. The values share no mutable state, and none of them reads another.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.material3.G
import androidx.compose.material3.aK

// Composable label and button-content lambdas shared by the imaging system screen.
object ImagingSystemLambdas {
    /**
     * This is the two-parameter shape. The key 1685814306 given to g.a appears again in the q.a
     * trace call and inside that call's text, so all three should be kept equal when the key is
     * edited.
     */
    val systemNameLambda: (androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(1685814306, false) { composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C117@7124L27:ImagingSystemScreen.kt#omv17a")
        // The first argument is false only when the low two bits of changed are exactly binary 10.
        // For example, changed = 2 gives false, while 0, 1 and 3 give true. Bit 0 is passed on
        // separately as changed and 1. Only a true result from composer.a leads to the label call.
        if (composer.a((changed and 3) != 2, changed and 1)) {
            // This q.a call pairs with the q.c call after aK.a, and both sit behind a q.b() check.
            // An early return placed between them would skip q.c while leaving this call made.
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(1685814306, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$1685814306.<anonymous> (ImagingSystemScreen.kt:117)")
            // The label text goes first, followed by seventeen fixed values, then the composer.
            // The trailing integers 6, 0 and 262142 stay the same in every call whose other
            // arguments are all like these. They change only in the calls where some argument
            // differs.
            aK.a(
                "Imaging System Name",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            // Reached when composer.a returns false. On this path neither the trace pair nor aK.a
            // runs; only composer.n() is called.
            composer.n()
        }
    } as (androidx.compose.d.n, Int) -> Unit

    /**
     * Same shape as systemNameLambda, with its own key. The longer text is passed the same way,
     * and every other argument matches the plain label calls.
     */
    val identifierHintLambda: (androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(75801199, false) { composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C118@7190L69:ImagingSystemScreen.kt#omv17a")
        // Uses the same two-bit test as systemNameLambda. With changed = 2 the else branch runs,
        // and the hint text is not passed on.
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(75801199, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$75801199.<anonymous> (ImagingSystemScreen.kt:118)")
            aK.a(
                "Identifies this rig (telescope + camera) — also its tab label",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.n, Int) -> Unit

    /**
     * The key -1499796474 is negative. The same signed value goes to g.a and q.a, and it is
     * written with its minus sign in the trace text.
     */
    val telescopeLabelLambda: (androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-1499796474, false) { composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C130@7923L17:ImagingSystemScreen.kt#omv17a")
        // For changed = 6 (binary 110) the low bits are 10, so composer.a receives false and the
        // else branch runs. For changed = 7 the low bits are 11, so the label is passed on.
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-1499796474, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-1499796474.<anonymous> (ImagingSystemScreen.kt:130)")
            aK.a(
                "Telescope",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.n, Int) -> Unit

    /**
     * Identical to telescopeLabelLambda apart from key, marker string, trace text and label.
     * Nothing links the two values at run time.
     */
    val cameraLabelLambda: (androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(1717440701, false) { composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C137@8251L14:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(1717440701, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$1717440701.<anonymous> (ImagingSystemScreen.kt:137)")
            // The same eighteen-argument pattern with 6, 0 and 262142 as the plain labels. Only
            // the string differs.
            aK.a(
                "Camera",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.n, Int) -> Unit

    /**
     * This is the three-parameter shape. The first parameter, of type `as`, is named _ and never
     * read, so the body behaves the same whatever value a caller passes in that slot.
     */
    val loadConfigLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-1923934400, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C204@11451L20:ImagingSystemScreen.kt#omv17a")
        // For this shape the mask is 0x11 (bits 0 and 4) and the comparison is with 16. changed =
        // 16 gives false and leads to composer.n(), while 0, 1 and 17 give true. changed = 32 also
        // gives true, because bit 5 lies outside the mask.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-1923934400, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-1923934400.<anonymous> (ImagingSystemScreen.kt:204)")
            // The ellipsis is a single character inside the string, not three dots. It reaches
            // aK.a unchanged.
            aK.a(
                "Load Config…",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            // Pairs with the guarded q.a call at the top of this branch. If aK.a is moved or
            // wrapped, keep it between the two calls.
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * copyIconLambda and copyIconAltLambda pass the same one-character string with identical
     * arguments. Only their keys, marker strings and trace texts tell them apart.
     */
    val copyIconLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(1830690992, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C386@20844L9:ImagingSystemScreen.kt#omv17a")
        // For example, changed = 48 (binary 110000) masked with 0x11 gives 16, so this value also
        // takes the else branch. changed = 49 masks to 17 and goes on to aK.a.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(1830690992, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$1830690992.<anonymous> (ImagingSystemScreen.kt:386)")
            aK.a(
                "⧉",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * This is the first of six values in this object that pass the ✕ string. Its marker string
     * holds two comma-separated entries, where the plain label values have one.
     */
    val removeIconLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(2010845863, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C395@21350L11,395@21318L50:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(2010845863, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$2010845863.<anonymous> (ImagingSystemScreen.kt:395)")
            // The third argument is G.a.a(composer, 6).w(), where the plain labels pass 0L. At the
            // same time the final integer drops from 262142 to 262138, a difference of 4 (bit 2),
            // and position 2, counting from zero, is where the argument differs.
            aK.a(
                "✕",
                null, G.a.a(composer, 6).w(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262138
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            // With the ✕ branch skipped, G.a.a is not called either, because that call sits inside
            // the true branch.
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * As in addTemplateLambda, addFilterLambda and addVariantLambda, the leading plus sign is part
     * of the string itself. No separate value supplies it.
     */
    val addProfileLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(1648057346, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C408@21763L21:ImagingSystemScreen.kt#omv17a")
        // changed = 17 keeps bit 0 set, so the test is true even though bit 4 is also set. Only 16
        // after masking sends this value to composer.n().
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(1648057346, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$1648057346.<anonymous> (ImagingSystemScreen.kt:408)")
            aK.a(
                "+ Add Profile",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * nameLabelLambda and nameLabelLambda2 carry the same text and arguments under different keys.
     * Editing one leaves the other unchanged.
     */
    val nameLabelLambda: (androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-481868829, false) { composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C433@22533L12:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-481868829, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-481868829.<anonymous> (ImagingSystemScreen.kt:433)")
            aK.a(
                "Name",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.n, Int) -> Unit

    /**
     * Unlike the other labels, this text ends with a colon. Its marker string has two entries,
     * matching the extra G.a.b call made inside the branch.
     */
    val relaxScaleLambda: (androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(1033686962, false) { composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C447@23361L10,447@23311L71:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(1033686962, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$1033686962.<anonymous> (ImagingSystemScreen.kt:447)")
            // The range 0–10 exists only inside this string; nothing in this lambda reads or
            // checks a number against it. The eighteenth argument is G.a.b(composer, 6).l()
            // instead of null. Alongside it the final integer is 131070, which is 262142 minus
            // 131072 (bit 17), and 17 is that argument's zero-based position.
            aK.a(
                "Relax Scale (0–10):",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, G.a.b(composer, 6).l(),
                composer, 6, 0, 131070
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.n, Int) -> Unit

    /**
     * Same body as copyIconLambda, under key -384760813 and its own marker string and trace text.
     */
    val copyIconAltLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-384760813, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C618@31392L9:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-384760813, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-384760813.<anonymous> (ImagingSystemScreen.kt:618)")
            // The string and every argument match copyIconLambda's call, so a change to one copy
            // has to be repeated in the other to keep them alike.
            aK.a(
                "⧉",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * This is the second ✕ value. Its body matches removeIconLambda apart from key, marker string
     * and trace text.
     */
    val removeIconAltLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-738202230, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C627@31901L11,627@31869L50:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-738202230, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-738202230.<anonymous> (ImagingSystemScreen.kt:627)")
            // G.a.a(composer, 6) is called inside the true branch and between the trace pair. It
            // runs only when composer.a has returned true.
            aK.a(
                "✕",
                null, G.a.a(composer, 6).w(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262138
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * Three-parameter shape like addProfileLambda. The `as` value is ignored, and the 0x11 test
     * decides whether the text is passed on.
     */
    val addTemplateLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(1552100262, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C640@32295L22:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(1552100262, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$1552100262.<anonymous> (ImagingSystemScreen.kt:640)")
            aK.a(
                "+ Add Template",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * This is a two-parameter label, since it takes no `as` value. It therefore uses the (changed
     * and 3) != 2 test rather than the 0x11 one.
     */
    val templateNameLambda: (androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-359867632, false) { composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C667@33141L21:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-359867632, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-359867632.<anonymous> (ImagingSystemScreen.kt:667)")
            aK.a(
                "Template name",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.n, Int) -> Unit

    /**
     * addFilterLambda and addFilterLambda2 pass the same string with the same arguments.
     * addFilterOverrideLambda differs from them only in its text, key and marker.
     */
    val addFilterLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-1399285197, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C703@34692L20:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-1399285197, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-1399285197.<anonymous> (ImagingSystemScreen.kt:703)")
            aK.a(
                "+ Add Filter",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * This is the third ✕ value, with the same G.a.a argument and the final integer 262138 as
     * removeIconLambda.
     */
    val removeIconFilterLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(583441536, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C774@37474L11,774@37442L50:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(583441536, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$583441536.<anonymous> (ImagingSystemScreen.kt:774)")
            aK.a(
                "✕",
                null, G.a.a(composer, 6).w(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262138
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * This is the fourth ✕ value, identical in body to removeIconFilterLambda apart from key,
     * marker string and trace text.
     */
    val removeIconVariantLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(1190977720, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C840@40932L11,840@40900L50:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(1190977720, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$1190977720.<anonymous> (ImagingSystemScreen.kt:840)")
            aK.a(
                "✕",
                null, G.a.a(composer, 6).w(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262138
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * The key -399295208 is negative and written with its sign in the trace text, like the other
     * negative keys here.
     */
    val addVariantLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-399295208, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C852@41296L21:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-399295208, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-399295208.<anonymous> (ImagingSystemScreen.kt:852)")
            aK.a(
                "+ Add Variant",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * This is a two-parameter label. For changed = 2 the else branch runs, and for changed = 1 the
     * text is passed on.
     */
    val variantNameLambda: (androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-128931115, false) { composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C876@41937L20:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-128931115, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-128931115.<anonymous> (ImagingSystemScreen.kt:876)")
            aK.a(
                "Variant name",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.n, Int) -> Unit

    /**
     * This is the fifth ✕ value. Changing the ✕ character or its extra argument in one of the six
     * copies does not affect the others.
     */
    val removeIconOverrideLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-953414836, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C914@43666L11,914@43634L50:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-953414836, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-953414836.<anonymous> (ImagingSystemScreen.kt:914)")
            aK.a(
                "✕",
                null, G.a.a(composer, 6).w(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262138
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * Three-parameter shape. The longer text changes nothing else about the call, so the trailing
     * integers stay at 6, 0 and 262142.
     */
    val addFilterOverrideLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-1267000968, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C922@43905L29:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-1267000968, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-1267000968.<anonymous> (ImagingSystemScreen.kt:922)")
            aK.a(
                "+ Add Filter Override",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * Two-parameter label whose call differs from the plain labels in two places. It passes 1
     * instead of 0 in the fifteenth position and G.a.b(composer, 6).l() in the eighteenth.
     */
    val defaultLabelLambda: (androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-208919104, false) { composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C967@45815L10,967@45745L91:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-208919104, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-208919104.<anonymous> (ImagingSystemScreen.kt:967)")
            // The two trailing integers are 27648 and 106494 instead of 0 and 262142. 262142 minus
            // 106494 is 155648, that is 2^17 + 2^14 + 2^13. Both integers change together with the
            // arguments that differ in this call.
            aK.a(
                "default",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, G.a.b(composer, 6).l(),
                composer, 6, 27648, 106494
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.n, Int) -> Unit

    /**
     * This is the sixth ✕ value. Its name does not follow the pattern of the others, but its body
     * is the same apart from key, marker string and trace text.
     */
    val removeIconLambda6: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(1103295231, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C1068@51745L11,1068@51713L50:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(1103295231, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$1103295231.<anonymous> (ImagingSystemScreen.kt:1068)")
            aK.a(
                "✕",
                null, G.a.a(composer, 6).w(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262138
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * Same string and arguments as addFilterLambda. The key -685481711 and the marker string are
     * the only differences.
     */
    val addFilterLambda2: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-685481711, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C1081@52171L20:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-685481711, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-685481711.<anonymous> (ImagingSystemScreen.kt:1081)")
            aK.a(
                "+ Add Filter",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * Same text as nameLabelLambda, with its own key. Either can be handed where a (composer, Int)
     * function is expected.
     */
    val nameLabelLambda2: (androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-1650015000, false) { composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C1138@54258L12:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-1650015000, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-1650015000.<anonymous> (ImagingSystemScreen.kt:1138)")
            aK.a(
                "Name",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.n, Int) -> Unit

    /**
     * The #RRGGBB pattern is only text here. This lambda neither parses nor checks any hex value.
     */
    val colorHexLabelLambda: (androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(1559228548, false) { composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C1166@55651L27:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(1559228548, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$1559228548.<anonymous> (ImagingSystemScreen.kt:1166)")
            aK.a(
                "Color hex (#RRGGBB)",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.n, Int) -> Unit

    /**
     * The two-parameter label test applies here. With the low two bits of changed equal to 10, the
     * AstroBin text is not passed on.
     */
    val astroBinFilterLambda: (androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(2144825025, false) { composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C1231@58934L23:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(2144825025, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$2144825025.<anonymous> (ImagingSystemScreen.kt:1231)")
            aK.a(
                "AstroBin filter",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.n, Int) -> Unit

    /**
     * The string names two forms of input, yet this lambda neither receives nor reads any input.
     * Its only data are the composer and changed.
     */
    val pageUrlLabelLambda: (androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-1906605408, false) { composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C1232@58993L33:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-1906605408, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-1906605408.<anonymous> (ImagingSystemScreen.kt:1232)")
            aK.a(
                "number or filter page URL",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.n, Int) -> Unit

    /**
     * Three-parameter shape. The ignored `as` value means the same button text appears whatever
     * value the caller provides.
     */
    val findOnAstroBinLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(1402506674, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C1246@59736L24:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(1402506674, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$1402506674.<anonymous> (ImagingSystemScreen.kt:1246)")
            aK.a(
                "Find on AstroBin",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * The .hrz extension appears only in the text. No file is opened or checked here.
     */
    val loadHrzLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(1826289341, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C1320@63713L18:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(1826289341, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$1826289341.<anonymous> (ImagingSystemScreen.kt:1320)")
            aK.a(
                "Load .hrz…",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * Same 0x11 test as the other three-parameter values. changed = 16 leads to composer.n(), and
     * changed = 0 passes the text to aK.a.
     */
    val reloadLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-1809116508, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C1326@64032L14:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-1809116508, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-1809116508.<anonymous> (ImagingSystemScreen.kt:1326)")
            // The plain-label pattern again: the text, seventeen fixed values, the composer, then
            // 6, 0 and 262142.
            aK.a(
                "Reload",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * This is the last value in the object and follows the same order as every other one. First
     * the marker call, then the test, then the guarded trace pair around aK.a or composer.n().
     */
    val clearLambda: (`as`, androidx.compose.d.n, Int) -> Unit = androidx.compose.d.d.g.a(-98465661, false) { _: `as`, composer: androidx.compose.d.n, changed: Int ->
        androidx.compose.d.q.a(composer, "C1332@64288L13:ImagingSystemScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.q.b()) androidx.compose.d.q.a(-98465661, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ImagingSystemScreenKt.lambda\$-98465661.<anonymous> (ImagingSystemScreen.kt:1332)")
            aK.a(
                "Clear",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            // Pairs with the guarded q.a call in this branch. If it were removed, that earlier
            // call would be left without its match.
            if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
        } else {
            composer.n()
        }
    } as (`as`, androidx.compose.d.n, Int) -> Unit
}
