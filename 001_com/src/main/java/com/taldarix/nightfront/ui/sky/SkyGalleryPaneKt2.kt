/*
 * Holds the fixed text of a gallery pane's buttons, dialog choices and edit-form field labels as
 * composable lambdas, one per val, each built once when this object is first initialized and
 * reused by every caller after that. Each lambda is made by androidx.compose.d.d.g.a from an
 * integer key and the flag false, and takes a `$composer` plus a `$changed` bit set; the Function3
 * entries also take an `it` argument that their bodies never read. Every body passes a marker
 * string to q.a, then tests a mask of `$changed` through `$composer`.a. On true it makes a q.a
 * call guarded by q.b(), calls material3's aK.a with the label string first, and makes a q.c()
 * call under the same guard. On false it only calls `$composer`.n(). The entries share no state
 * beyond this object, and none needs another to be called first.
 */
package com.taldarix.nightfront.ui.sky

/**
 * Each val in this object is assigned exactly once, while the object is initialized on first
 * access, so every read returns the same lambda instance instead of building a new one. The
 * suppression list silences static-analysis warnings about function count, forbidden comments and
 * unused private members; it changes nothing at run time.
 */
@Suppress("TooManyFunctions", "ForbiddenComment", "UnusedPrivateMember")
object SkyGalleryPaneKt2 {

    // C217@12585L28:SkyGalleryPane.kt#xn4nk4
    val dismissButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-412099524, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C217@12585L28:SkyGalleryPane.kt#xn4nk4")
            // Infix `and` binds tighter than `!=`, so this reads as (`$changed` and 0x11) != 0x10.
            // Worked: with `$changed` = 0x10 the masked value is 0x10, which is equal, so the
            // first argument is false and the second, `$changed` and 1, is 0. With 0x11 the masked
            // value is 0x11, giving true and 1. With 0 it is 0, giving true and 0. The Boolean
            // that `$composer`.a returns picks the branch.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                // This integer must stay equal to the key given to g.a above (-412099524), and the
                // same number is also written inside the quoted lambda name. The `$changed` value
                // and -1 are passed through as they are. This call and the q.c() at the end of the
                // branch sit under the same q.b() test, so keep the two guards matched when
                // editing.
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -412099524,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-412099524.<anonymous> (SkyGalleryPane.kt:217)"
                )
                // The label is the plain literal "Dismiss", passed first. Every other argument is
                // a fixed default (nulls, 0L, 0, false), then `$composer` and the constants 6, 0
                // and 262142. The same argument list is used by every label call in this object
                // except the one that derives its text.
                androidx.compose.material3.aK.a(
                    "Dismiss",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                // Pairs with the guarded q.a call at the top of this branch. When q.b() returns
                // false both calls are passed over and only the aK.a call runs.
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                // Reached only when `$composer`.a returned false. No label call is made on this
                // path, and the `it` parameter goes unread here as well.
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C232@13490L24:SkyGalleryPane.kt#xn4nk4
    val mapButton: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-2059655959, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C232@13490L24:SkyGalleryPane.kt#xn4nk4")
            // Function2 entries mask two low bits instead: (`$changed` and 3) != 2. Worked:
            // `$changed` = 2 gives 2, so false, with a second argument of 0. 3 gives 3, so true
            // and 1. 6 gives 2 again, so false; bits above the lowest two do not affect this test.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                // Same key as the g.a call above (-2059655959). It must change together with that
                // key and with the number inside the quoted name.
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -2059655959,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-2059655959.<anonymous> (SkyGalleryPane.kt:232)"
                )
                // "Map" is a constant. This lambda has no `it` parameter, so it fits slots typed
                // as a Function2 over the composer and an Int, not the Function3 slots used by the
                // dismiss and dialog entries.
                androidx.compose.material3.aK.a(
                    "Map",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                // Only call on the false path; no text is passed anywhere on this branch.
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C235@13699L25:SkyGalleryPane.kt#xn4nk4
    val gridButton: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(868276434, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C235@13699L25:SkyGalleryPane.kt#xn4nk4")
            // Worked for the two-bit mask: `$changed` = 7 gives 7 and 3 = 3, not 2, so true with a
            // second argument of 1. `$changed` = 4 gives 0, so true with 0.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    868276434,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$868276434.<anonymous> (SkyGalleryPane.kt:235)"
                )
                // "Grid" is passed as a constant. The rest of the argument list matches the "Map"
                // entry exactly, so only the string and the key tell the two apart.
                androidx.compose.material3.aK.a(
                    "Grid",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                // False path of the mask test; nothing is composed with the "Grid" text here.
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C238@13907L21:SkyGalleryPane.kt#xn4nk4
    val frameButton: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(1171163825, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C238@13907L21:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 10 gives 10 and 3 = 2, so the first argument is false and the
            // second is 0. `$changed` = 11 gives 3, so true and 1.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                // Key 1171163825 appears three times in this entry: in g.a, here, and inside the
                // quoted name. All three must agree.
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    1171163825,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$1171163825.<anonymous> (SkyGalleryPane.kt:238)"
                )
                // "Frame" is the label. Like the other Function2 entries, it ignores nothing
                // because it has no extra parameter to ignore.
                androidx.compose.material3.aK.a(
                    "Frame",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C270@15516L32:SkyGalleryPane.kt#xn4nk4
    val postImagesButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(102183667, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C270@15516L32:SkyGalleryPane.kt#xn4nk4")
            // Worked for the Function3 mask: `$changed` = 0x12 (18) gives 18 and 17 = 16, equal to
            // 0x10, so false and 0. `$changed` = 0x13 (19) gives 17, so true and 1.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    102183667,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$102183667.<anonymous> (SkyGalleryPane.kt:270)"
                )
                androidx.compose.material3.aK.a(
                    "Post images\u2026",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                // False path; the `it` argument and the label string are both unused on this
                // branch.
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C491@26054L31:SkyGalleryPane.kt#xn4nk4
    val closeIconButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-2035193191, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C491@26054L31:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 0x20 (32) gives 32 and 17 = 0, which is not 0x10, so true with
            // a second argument of 0. Bits outside 0x11 never change the outcome.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -2035193191,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-2035193191.<anonymous> (SkyGalleryPane.kt:491)"
                )
                androidx.compose.material3.aK.a(
                    "\u2715",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C515@27566L27:SkyGalleryPane.kt#xn4nk4
    val useItButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(1015304062, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C515@27566L27:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 0x1D (29) gives 29 and 17 = 17, so true and 1. 0x1D and 0x11
            // therefore take the same branch.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    1015304062,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$1015304062.<anonymous> (SkyGalleryPane.kt:515)"
                )
                // "Use it" is a constant with no trailing ellipsis. The argument list is identical
                // to the other Function3 entries.
                androidx.compose.material3.aK.a(
                    "Use it",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C516@27711L30:SkyGalleryPane.kt#xn4nk4
    val noThanksButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-709745433, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C516@27711L30:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 0x30 (48) gives 48 and 17 = 16, equal to 0x10, so false and 0,
            // and the else branch runs.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -709745433,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-709745433.<anonymous> (SkyGalleryPane.kt:516)"
                )
                // "No thanks" also appears in noThanksDialogButton under a different key
                // (-835341538). The two are separate instances, so editing one string leaves the
                // other as it is.
                androidx.compose.material3.aK.a(
                    "No thanks",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C519@27920L34:SkyGalleryPane.kt#xn4nk4
    val placeWithItButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-920153099, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C519@27920L34:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 0x01 gives 1 and 17 = 1, not 0x10, so true with a second
            // argument of 1.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -920153099,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-920153099.<anonymous> (SkyGalleryPane.kt:519)"
                )
                // "Place with it" followed by U+2026. It is a different string from the "Place"
                // label further down, which also ends in U+2026.
                androidx.compose.material3.aK.a(
                    "Place with it\u2026",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C520@28072L30:SkyGalleryPane.kt#xn4nk4
    val noThanksDialogButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-835341538, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C520@28072L30:SkyGalleryPane.kt#xn4nk4")
            // Same mask test as the other Function3 entries. Worked: `$changed` = 0x11 gives true
            // and 1, and 0x10 gives false and 0.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -835341538,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-835341538.<anonymous> (SkyGalleryPane.kt:520)"
                )
                // Text identical to noThanksButton. Only the key (-835341538) and the instance
                // differ, so callers choose between them by val, not by text.
                androidx.compose.material3.aK.a(
                    "No thanks",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C551@29856L34:SkyGalleryPane.kt#xn4nk4
    val openOriginalButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(346423981, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C551@29856L34:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 0x14 (20) gives 20 and 17 = 16, so false, and the else call is
            // the only work done.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    346423981,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$346423981.<anonymous> (SkyGalleryPane.kt:551)"
                )
                // "Open original" is a constant. This entry's key, 346423981, must match its
                // guarded q.a call and quoted name.
                androidx.compose.material3.aK.a(
                    "Open original",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C554@30043L33:SkyGalleryPane.kt#xn4nk4
    val editDetailsButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-303049258, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C554@30043L33:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 0x15 (21) gives 21 and 17 = 17, so true and 1.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -303049258,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-303049258.<anonymous> (SkyGalleryPane.kt:554)"
                )
                // The literal "Edit details" plus U+2026 is repeated in editDetailsLabel, which
                // strips the ellipsis. The two labels read alike only while both literals stay
                // identical.
                androidx.compose.material3.aK.a(
                    "Edit details\u2026",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C559@30332L26:SkyGalleryPane.kt#xn4nk4
    val placeButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(1692178188, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C559@30332L26:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 0x16 (22) gives 22 and 17 = 16, so false and 0.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    1692178188,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$1692178188.<anonymous> (SkyGalleryPane.kt:559)"
                )
                // "Place" followed by U+2026. Compare placeWithItButton, which carries a longer
                // text under its own key.
                androidx.compose.material3.aK.a(
                    "Place\u2026",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C562@30565L28:SkyGalleryPane.kt#xn4nk4
    val reSolveButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(1042704949, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C562@30565L28:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 0x17 (23) gives 23 and 17 = 17, so true and 1.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    1042704949,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$1042704949.<anonymous> (SkyGalleryPane.kt:562)"
                )
                // "Re-solve" keeps its hyphen as a plain character, and no ellipsis follows it.
                androidx.compose.material3.aK.a(
                    "Re-solve",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C566@30748L25:SkyGalleryPane.kt#xn4nk4
    val moreButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(949775558, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C566@30748L25:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 0x18 (24) gives 24 and 17 = 16, so false, and `$composer`.n()
            // runs instead of the label call.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    949775558,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$949775558.<anonymous> (SkyGalleryPane.kt:566)"
                )
                androidx.compose.material3.aK.a(
                    "\u22ef",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C569@30964L33:SkyGalleryPane.kt#xn4nk4
    val solveOnlineButton: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-139741423, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C569@30964L33:SkyGalleryPane.kt#xn4nk4")
            // Two-bit mask test. Worked: `$changed` = 5 gives 5 and 3 = 1, so true and 1;
            // `$changed` = 14 gives 2, so false and 0.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -139741423,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-139741423.<anonymous> (SkyGalleryPane.kt:569)"
                )
                // "Solve online (slow)" plus U+2026. The parentheses are part of the label text.
                androidx.compose.material3.aK.a(
                    "Solve online (slow)\u2026",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C570@31101L35:SkyGalleryPane.kt#xn4nk4
    val showInFolderButton: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(1752902152, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C570@31101L35:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 8 gives 8 and 3 = 0, so true with a second argument of 0.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    1752902152,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$1752902152.<anonymous> (SkyGalleryPane.kt:570)"
                )
                // "Show in folder" is a constant, with the same argument list as the other
                // Function2 labels.
                androidx.compose.material3.aK.a(
                    "Show in folder",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C576@31585L34:SkyGalleryPane.kt#xn4nk4
    val replaceImageMenuButton: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(397401737, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C576@31585L34:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 14 gives 14 and 3 = 2, so false and 0.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    397401737,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$397401737.<anonymous> (SkyGalleryPane.kt:576)"
                )
                // Same text as replaceImageButton ("Replace image" plus U+2026), but this val is a
                // Function2 and that one is a Function3. Their types differ, so one cannot be put
                // in place of the other.
                androidx.compose.material3.aK.a(
                    "Replace image\u2026",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C577@31754L27:SkyGalleryPane.kt#xn4nk4
    val relinkOriginalButton: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-958098678, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C577@31754L27:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 15 gives 15 and 3 = 3, so true and 1.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -958098678,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-958098678.<anonymous> (SkyGalleryPane.kt:577)"
                )
                // "Relink original" plus U+2026. The key -958098678 is used only by this entry.
                androidx.compose.material3.aK.a(
                    "Relink original\u2026",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C581@32027L27:SkyGalleryPane.kt#xn4nk4
    val removeFromGalleryButton: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(1981368203, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C581@32027L27:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 18 gives 18 and 3 = 2, so false and 0; the higher bits of 18
            // play no part.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    1981368203,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$1981368203.<anonymous> (SkyGalleryPane.kt:581)"
                )
                // "Remove from gallery" plus U+2026. This lambda only supplies text; there is no
                // removal logic in this object.
                androidx.compose.material3.aK.a(
                    "Remove from gallery\u2026",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C587@32308L32:SkyGalleryPane.kt#xn4nk4
    val showOnMapButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-1890641772, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C587@32308L32:SkyGalleryPane.kt#xn4nk4")
            // Function3 mask again. Worked: `$changed` = 0x31 (49) gives 49 and 17 = 17, so true
            // and 1.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -1890641772,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-1890641772.<anonymous> (SkyGalleryPane.kt:587)"
                )
                // "Show on map" is the label. It differs from the Function2 "Map" entry in both
                // text and type.
                androidx.compose.material3.aK.a(
                    "Show on map",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C592@32571L28:SkyGalleryPane.kt#xn4nk4
    val rebuildCopyButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-544887565, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C592@32571L28:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 0x1C (28) gives 28 and 17 = 16, so false and 0.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -544887565,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-544887565.<anonymous> (SkyGalleryPane.kt:592)"
                )
                // "Rebuild the copy from it" has no ellipsis and is passed as one literal.
                androidx.compose.material3.aK.a(
                    "Rebuild the copy from it",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C668@35792L34:SkyGalleryPane.kt#xn4nk4
    val replaceImageButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-376174129, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C668@35792L34:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 0x03 gives 3 and 17 = 1, so true and 1.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -376174129,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-376174129.<anonymous> (SkyGalleryPane.kt:668)"
                )
                // Same text as replaceImageMenuButton. This is the Function3 form, under key
                // -376174129.
                androidx.compose.material3.aK.a(
                    "Replace image\u2026",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C670@35920L27:SkyGalleryPane.kt#xn4nk4
    val cancelButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(920280785, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C670@35920L27:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 0x10 gives false and 0, while 0x00 gives true and 0; only bits
            // 0x01 and 0x10 decide.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    920280785,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$920280785.<anonymous> (SkyGalleryPane.kt:670)"
                )
                // "Cancel" also appears in cancelDialogButton under key -1300884644. The two are
                // independent instances.
                androidx.compose.material3.aK.a(
                    "Cancel",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C662@35456L34:SkyGalleryPane.kt#xn4nk4
    val replaceTheImageButton: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-1100685354, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C662@35456L34:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 1 gives 1 and 3 = 1, so true and 1.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -1100685354,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-1100685354.<anonymous> (SkyGalleryPane.kt:662)"
                )
                // "Replace the image" has no ellipsis and differs from the "Replace image" labels
                // by the word "the".
                androidx.compose.material3.aK.a(
                    "Replace the image",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C663@35515L34:SkyGalleryPane.kt#xn4nk4
    val chooseNewVersionButton: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-452457897, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C663@35515L34:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 19 gives 19 and 3 = 3, so true and 1; `$changed` = 2 gives
            // false and 0.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -452457897,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-452457897.<anonymous> (SkyGalleryPane.kt:663)"
                )
                // The whole sentence is one literal and is passed the same way as a short label.
                // It states a same-pixel-dimensions rule, but nothing in this lambda compares
                // sizes. It ends by quoting "Post images" with its U+2026, followed by a period.
                androidx.compose.material3.aK.a(
                    "Choose the new version of this image. It must have the same pixel dimensions as the original, so the image's sky position still fits; the gallery's copy is then made again from it. A version of another size is a new image: post it with Post images\u2026.",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                // False path; the long text is not touched here.
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C754@41139L25:SkyGalleryPane.kt#xn4nk4
    val saveButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-611053154, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C754@41139L25:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 0x12 gives 16, so false and 0; `$changed` = 0x11 gives 17, so
            // true and 1.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -611053154,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-611053154.<anonymous> (SkyGalleryPane.kt:754)"
                )
                // "Save" is a constant. It is the single-word confirm label next to
                // cancelDialogButton in the list.
                androidx.compose.material3.aK.a(
                    "Save",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C755@41249L27:SkyGalleryPane.kt#xn4nk4
    val cancelDialogButton: Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-1300884644, false) { it: androidx.compose.b.f.`as`, `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C755@41249L27:SkyGalleryPane.kt#xn4nk4")
            // Same mask as saveButton. Worked: `$changed` = 0x20 gives 0, so true and 0.
            if (`$composer`.a(`$changed` and 0x11 != 0x10, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -1300884644,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-1300884644.<anonymous> (SkyGalleryPane.kt:755)"
                )
                // Second "Cancel" instance, separate from cancelButton and reached through its own
                // key.
                androidx.compose.material3.aK.a(
                    "Cancel",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function3<@kotlin.ParameterName(name = "it") androidx.compose.b.f.`as`, androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C721@38531L51:SkyGalleryPane.kt#xn4nk4
    val editDetailsLabel: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-1353540809, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C721@38531L51:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 3 gives true and 1; `$changed` = 10 gives 2, so false and 0.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -1353540809,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-1353540809.<anonymous> (SkyGalleryPane.kt:721)"
                )
                // removeSuffix runs each time this branch runs, not once. Worked: "Edit details"
                // plus U+2026 ends with that suffix, so the result is "Edit details". If the
                // suffix were absent, the string would come back unchanged. This is also the only
                // call in this object that passes 0 rather than 6 in the slot after `$composer`.
                androidx.compose.material3.aK.a(
                    "Edit details\u2026".removeSuffix("\u2026"),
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
                    `$composer`,
                    0,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                // Reached only on the false path; removeSuffix is not evaluated here.
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C724@38815L26:SkyGalleryPane.kt#xn4nk4
    val titleLabel: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(1900180358, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C724@38815L26:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 6 gives 6 and 3 = 2, so false and 0.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    1900180358,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$1900180358.<anonymous> (SkyGalleryPane.kt:724)"
                )
                // "Title" is one of the field labels that follow editDetailsLabel in this object:
                // Title, Object, Rig, Captured from, Captured to, Notes.
                androidx.compose.material3.aK.a(
                    "Title",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C726@39030L27:SkyGalleryPane.kt#xn4nk4
    val objectLabel: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(43667064, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C726@39030L27:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 12 gives 12 and 3 = 0, so true and 0.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    43667064,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$43667064.<anonymous> (SkyGalleryPane.kt:726)"
                )
                // "Object" label under key 43667064, the only positive key below 100000000 here.
                androidx.compose.material3.aK.a(
                    "Object",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C728@39187L24:SkyGalleryPane.kt#xn4nk4
    val rigLabel: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-915500881, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C728@39187L24:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 13 gives 13 and 3 = 1, so true and 1.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -915500881,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-915500881.<anonymous> (SkyGalleryPane.kt:728)"
                )
                // "Rig" is a constant, with the same argument list as the other field labels.
                androidx.compose.material3.aK.a(
                    "Rig",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C741@40229L34:SkyGalleryPane.kt#xn4nk4
    val capturedFromLabel: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(1948150973, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C741@40229L34:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 22 gives 22 and 3 = 2, so false and 0.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    1948150973,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$1948150973.<anonymous> (SkyGalleryPane.kt:741)"
                )
                // "Captured from" pairs in wording with capturedToLabel. The two are separate
                // lambdas with separate keys.
                androidx.compose.material3.aK.a(
                    "Captured from",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C745@40520L32:SkyGalleryPane.kt#xn4nk4
    val capturedToLabel: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(-610783066, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C745@40520L32:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 23 gives 23 and 3 = 3, so true and 1.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    -610783066,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$-610783066.<anonymous> (SkyGalleryPane.kt:745)"
                )
                // "Captured to" is the counterpart text to "Captured from".
                androidx.compose.material3.aK.a(
                    "Captured to",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

    // C749@40766L26:SkyGalleryPane.kt#xn4nk4
    val notesLabel: Function2<androidx.compose.d.n, Int, kotlin.Unit> =
        androidx.compose.d.d.g.a(881949582, false) { `$composer`: androidx.compose.d.n, `$changed`: Int ->
            androidx.compose.d.q.a(`$composer`, "C749@40766L26:SkyGalleryPane.kt#xn4nk4")
            // Worked: `$changed` = 0 gives 0 and 3 = 0, not 2, so true with a second argument of
            // 0.
            if (`$composer`.a(`$changed` and 3 != 2, `$changed` and 1)) {
                if (androidx.compose.d.q.b()) androidx.compose.d.q.a(
                    881949582,
                    `$changed`,
                    -1,
                    "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyGalleryPaneKt.lambda\$881949582.<anonymous> (SkyGalleryPane.kt:749)"
                )
                // "Notes" is the last label defined in this object. Its call is identical to the
                // other field labels apart from the string and the key 881949582.
                androidx.compose.material3.aK.a(
                    "Notes",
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
                    `$composer`,
                    6,
                    0,
                    262142
                )
                if (androidx.compose.d.q.b()) androidx.compose.d.q.c()
            } else {
                // False path for the last entry; as in every entry, this is the only call made
                // when `$composer`.a returns false.
                `$composer`.n()
            }
        } as Function2<@kotlin.ParameterName(name = "\$composer") androidx.compose.d.n, @kotlin.ParameterName(name = "\$changed") Int, kotlin.Unit>

}
