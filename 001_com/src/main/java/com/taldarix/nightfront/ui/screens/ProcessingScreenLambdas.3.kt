package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.d.n
import androidx.compose.d.q
import androidx.compose.material3.G
import androidx.compose.material3.aK
import com.taldarix.nightfront.ui.CollectionState

/**
 * Holds the composable lambda slots of the processing screen. Each slot is
 * created once through the composable-lambda factory and read through its getter.
 * The content functions only draw when the composer says the group must run
 * and skip to the group end otherwise.
 */
object ProcessingScreenLambdas {
    /**
     * This field is assigned once in init through the factory and is read only through its getter.
     */
    private val cancelButtonSlot: (`as`, n, Int) -> Unit
    private fun renderCancelButton(scope: `as`, composer: n, changed: Int) {
        // This call comes before the run check, so it happens on both the drawing path and the
        // skipping path.
        q.a(composer, "C655@40197L14:ProcessingScreen.kt#omv17a")
        // The composer decides from both values whether the body runs. The first is false only
        // when changed and 0x11 equals 16, and the second is bit 0 of changed. When the answer is
        // no, the else branch skips to the group end and nothing in this body executes.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            // The start call here and q.c() below sit behind the same q.b() check. Keep them under
            // one condition so every start has a matching end. The numeric key is repeated inside
            // the string.
            if (q.b()) {
                q.a(
                    -857265653,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-857265653.<anonymous> (ProcessingScreen.kt:655)"
                )
            }
            // Only the text, the composer and the three trailing ints are given here. Every other
            // position gets null, 0, 0L or false. The last value 0x3FFFE has bits 1 through 17 set
            // and bit 0 clear. The one clear bit lines up with the text, the only filled position,
            // so the mask must change if another argument is filled.
            aK.a(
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
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            // This branch is taken when the composer reports that no run is needed; the label call
            // above is not made on this path.
            composer.n()
        }
    }

    private val collectSlot: (`as`, n, Int) -> Unit
    private fun renderCancelButtonAlt(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C672@41714L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -852302375,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-852302375.<anonymous> (ProcessingScreen.kt:672)"
                )
            }
            aK.a(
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
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private val composableLambda61: (`as`, n, Int) -> Unit
    private fun renderDismissAllButton(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C702@43760L10,702@43718L63:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    2020775701,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$2020775701.<anonymous> (ProcessingScreen.kt:702)"
                )
            }
            // Unlike the plain buttons, this call passes G.a.b(composer, 6).l() as the 18th
            // argument, and the last value is 0x1FFFE instead of 0x3FFFE. The difference, 0x3FFFE
            // - 0x1FFFE = 0x20000, is bit 17, the bit for that 18th position. Bit 0 is clear in
            // both masks, and the text is the other position filled. Change the mask whenever an
            // argument is added or dropped.
            aK.a(
                "Dismiss all",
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
                G.a.b(composer, 6).l(),
                composer,
                6,
                0,
                0x1FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private val composableLambda62: (`as`, n, Int) -> Unit
    private fun renderCancelButtonThird(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C729@45597L14:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1780746537,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1780746537.<anonymous> (ProcessingScreen.kt:729)"
                )
            }
            aK.a(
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
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private val composableLambda63: (`as`, n, Int) -> Unit
    private fun renderDismissButton(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C777@48783L10,777@48745L59:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -104105860,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-104105860.<anonymous> (ProcessingScreen.kt:777)"
                )
            }
            // Same shape as the "Dismiss all" call: the 18th argument is filled, so bit 17 is
            // cleared and the mask is 0x1FFFE.
            aK.a(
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
                G.a.b(composer, 6).l(),
                composer,
                6,
                0,
                0x1FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private val composableLambda64: (`as`, n, Int) -> Unit
    private fun renderOpenFolderButton(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C853@53641L19:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1736371199,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1736371199.<anonymous> (ProcessingScreen.kt:853)"
                )
            }
            aK.a(
                "Open folder",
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
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private val abandonJobSlot: (`as`, n, Int) -> Unit
    private fun renderRemoveThemButton(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C854@53747L19:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    1382072170,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1382072170.<anonymous> (ProcessingScreen.kt:854)"
                )
            }
            aK.a(
                "Remove them",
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
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private val collectNowSlot: (`as`, n, Int) -> Unit
    private fun renderDismissButtonAlt(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C906@56944L15:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    2142794958,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$2142794958.<anonymous> (ProcessingScreen.kt:906)"
                )
            }
            aK.a(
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
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * This slot has the two-argument shape, composer and changed, with no scope, so init casts it
     * to (n, Int) -> Unit rather than the three-argument form.
     */
    private val composableLambda67: (n, Int) -> Unit
    private fun renderAbandonRemoteJobButton(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C939@58788L27:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    1040648180,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1040648180.<anonymous> (ProcessingScreen.kt:939)"
                )
            }
            aK.a(
                "Abandon remote job\u2026",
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
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private val composableLambda68: (`as`, n, Int) -> Unit
    private fun renderCollectButton(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C946@59027L65:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    -1985062514,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$-1985062514.<anonymous> (ProcessingScreen.kt:946)"
                )
            }
            // The label is read from CollectionState.isCollecting each time this group runs, so it
            // shows "Collecting…" while the flag is set and "Collect now" otherwise. Unlike the
            // fixed-label buttons, the value passed right after the composer here is 0 rather than
            // 6, matching a text argument that is computed instead of constant.
            aK.a(
                if (CollectionState.isCollecting) "Collecting\u2026" else "Collect now",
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
                composer,
                0,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * These fields have no initial values, so a val here must be assigned exactly once in init.
     * The shapes are mixed: two of them take a scope and the rest take only the composer and
     * changed.
     */
    private val composableLambda69: (n, Int) -> Unit
    private val composableLambda70: (n, Int) -> Unit
    private val composableLambda71: (n, Int) -> Unit
    private val composableLambda72: (`as`, n, Int) -> Unit
    private val composableLambda73: (`as`, n, Int) -> Unit
    private val composableLambda74: (n, Int) -> Unit
    private val composableLambda75: (n, Int) -> Unit

    /**
     * This is the same constant-label pattern as the other "Dismiss" buttons: the group runs only
     * when the composer allows it, and the mask is 0x3FFFE because only the text is filled.
     */
    private fun renderDismissButtonThird(scope: `as`, composer: n, changed: Int) {
        q.a(composer, "C957@59609L15:ProcessingScreen.kt#omv17a")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(
                    1013654149,
                    changed,
                    -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$ProcessingScreenKt.lambda\$1013654149.<anonymous> (ProcessingScreen.kt:957)"
                )
            }
            aK.a(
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
                composer,
                6,
                0,
                0x3FFFE
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Each getter returns the field assigned once in init, so repeated calls hand back the same
     * lambda object.
     */
    fun getCancelButtonSlot(): (`as`, n, Int) -> Unit {
        return cancelButtonSlot
    }

    fun getCollectSlot(): (`as`, n, Int) -> Unit {
        return collectSlot
    }

    fun getDismissAllSlot(): (`as`, n, Int) -> Unit {
        return composableLambda61
    }

    fun getDismissSlot(): (`as`, n, Int) -> Unit {
        return composableLambda62
    }

    fun getOpenFolderSlot(): (`as`, n, Int) -> Unit {
        return composableLambda63
    }

    fun getRemoveThemSlot(): (`as`, n, Int) -> Unit {
        return composableLambda64
    }

    fun getAbandonJobSlot(): (`as`, n, Int) -> Unit {
        return abandonJobSlot
    }

    fun getCollectNowSlot(): (`as`, n, Int) -> Unit {
        return collectNowSlot
    }

    /**
     * This returns a two-argument slot, so callers pass only the composer and changed value, with
     * no scope.
     */
    fun getProcessingSlot(): (n, Int) -> Unit {
        return composableLambda67
    }

    fun getTrailingSlot(): (`as`, n, Int) -> Unit {
        return composableLambda68
    }

    fun getComposableLambda69(): (n, Int) -> Unit {
        return composableLambda69
    }

    fun getComposableLambda70(): (n, Int) -> Unit {
        return composableLambda70
    }

    fun getComposableLambda71(): (n, Int) -> Unit {
        return composableLambda71
    }

    fun getComposableLambda72(): (`as`, n, Int) -> Unit {
        return composableLambda72
    }

    fun getComposableLambda73(): (`as`, n, Int) -> Unit {
        return composableLambda73
    }

    fun getComposableLambda74(): (n, Int) -> Unit {
        return composableLambda74
    }

    fun getComposableLambda75(): (n, Int) -> Unit {
        return composableLambda75
    }

    fun getComposableLambda76(): (`as`, n, Int) -> Unit {
        return composableLambda76
    }

    fun getComposableLambda77(): (`as`, n, Int) -> Unit {
        return composableLambda77
    }

    fun getComposableLambda78(): (n, Int) -> Unit {
        return composableLambda78
    }

    fun getComposableLambda79(): (`as`, n, Int) -> Unit {
        return composableLambda79
    }

    fun getComposableLambda80(): (`as`, n, Int) -> Unit {
        return composableLambda80
    }

    fun getComposableLambda81(): (`as`, n, Int) -> Unit {
        return composableLambda81
    }

    fun getComposableLambda82(): (`as`, n, Int) -> Unit {
        return composableLambda82
    }

    fun getComposableLambda83(): (`as`, n, Int) -> Unit {
        return composableLambda83
    }

    fun getComposableLambda84(): (`as`, n, Int) -> Unit {
        return composableLambda84
    }

    fun getComposableLambda85(): (n, Int) -> Unit {
        return composableLambda85
    }

    fun getComposableLambda86(): (`as`, n, Int) -> Unit {
        return composableLambda86
    }

    fun getComposableLambda87(): (`as`, n, Int) -> Unit {
        return composableLambda87
    }

    fun getComposableLambda88(): (n, Int) -> Unit {
        return composableLambda88
    }

    fun getComposableLambda89(): (`as`, n, Int) -> Unit {
        return composableLambda89
    }

    fun getComposableLambda90(): (`as`, n, Int) -> Unit {
        return composableLambda90
    }

    fun getComposableLambda91(): (n, Int) -> Unit {
        return composableLambda91
    }

    fun getComposableLambda92(): (n, Int) -> Unit {
        return composableLambda92
    }

    fun getComposableLambda93(): (n, Int) -> Unit {
        return composableLambda93
    }

    fun getComposableLambda94(): (n, Int) -> Unit {
        return composableLambda94
    }

    fun getComposableLambda95(): (`as`, n, Int) -> Unit {
        return composableLambda95
    }

    fun getComposableLambda96(): (n, Int) -> Unit {
        return composableLambda96
    }

    fun getComposableLambda97(): (`as`, n, Int) -> Unit {
        return composableLambda97
    }

    fun getComposableLambda98(): (n, Int) -> Unit {
        return composableLambda98
    }

    fun getComposableLambda99(): (`as`, n, Int) -> Unit {
        return composableLambda99
    }

    fun getComposableLambda100(): (n, Int) -> Unit {
        return composableLambda100
    }

    fun getComposableLambda101(): (`as`, n, Int) -> Unit {
        return composableLambda101
    }

    fun getComposableLambda102(): (`as`, n, Int) -> Unit {
        return composableLambda102
    }

    fun getComposableLambda103(): (`as`, n, Int) -> Unit {
        return composableLambda103
    }

    fun getComposableLambda104(): (`as`, n, Int) -> Unit {
        return composableLambda104
    }

    fun getComposableLambda105(): (`as`, n, Int) -> Unit {
        return composableLambda105
    }

    fun getComposableLambda106(): (`as`, n, Int) -> Unit {
        return composableLambda106
    }

    fun getComposableLambda107(): (`as`, n, Int) -> Unit {
        return composableLambda107
    }

    fun getComposableLambda108(): (`as`, n, Int) -> Unit {
        return composableLambda108
    }

    fun getComposableLambda109(): (`as`, n, Int) -> Unit {
        return composableLambda109
    }

    fun getComposableLambda110(): (`as`, n, Int) -> Unit {
        return composableLambda110
    }

    fun getComposableLambda111(): (`as`, n, Int) -> Unit {
        return composableLambda111
    }

    fun getComposableLambda112(): (`as`, n, Int) -> Unit {
        return composableLambda112
    }

    fun getComposableLambda113(): (`as`, n, Int) -> Unit {
        return composableLambda113
    }

    fun getComposableLambda114(): (n, Int) -> Unit {
        return composableLambda114
    }

    fun getComposableLambda115(): (`as`, n, Int) -> Unit {
        return composableLambda115
    }

    fun getComposableLambda116(): (`as`, n, Int) -> Unit {
        return composableLambda116
    }

    fun getComposableLambda117(): (`as`, n, Int) -> Unit {
        return composableLambda117
    }

    fun getComposableLambda118(): (`as`, n, Int) -> Unit {
        return composableLambda118
    }

    fun getComposableLambda119(): (`as`, n, Int) -> Unit {
        return composableLambda119
    }

    fun getComposableLambda120(): (`as`, n, Int) -> Unit {
        return composableLambda120
    }

    fun getComposableLambda121(): (`as`, n, Int) -> Unit {
        return composableLambda121
    }

    fun getComposableLambda122(): (`as`, n, Int) -> Unit {
        return composableLambda122
    }

    fun getComposableLambda123(): (`as`, n, Int) -> Unit {
        return composableLambda123
    }

    fun getComposableLambda124(): (`as`, n, Int) -> Unit {
        return composableLambda124
    }

    /**
     * Kotlin runs an object's init block before any member is first used, so every getter sees an
     * assigned slot. Each slot is built here exactly once, with its own numeric key and false as
     * the second argument. The cast fixes the call shape: a scope plus composer and changed, or
     * only composer and changed.
     */
    init {
        cancelButtonSlot = androidx.compose.d.d.g.a(
            -1373661351,
            false,
            ProcessingScreenLambdas::cancelButtonSlotContent
        ) as (`as`, n, Int) -> Unit
        collectSlot = androidx.compose.d.d.g.a(
            -362746973,
            false,
            ProcessingScreenLambdas::collectSlotContent
        ) as (`as`, n, Int) -> Unit
        composableLambda61 = androidx.compose.d.d.g.a(
            -1631585716,
            false,
            ProcessingScreenLambdas::composableLambda61Content
        ) as (`as`, n, Int) -> Unit
        composableLambda62 = androidx.compose.d.d.g.a(
            -1031831994,
            false,
            ProcessingScreenLambdas::composableLambda62Content
        ) as (`as`, n, Int) -> Unit
        composableLambda63 = androidx.compose.d.d.g.a(
            -693129870,
            false,
            ProcessingScreenLambdas::composableLambda63Content
        ) as (`as`, n, Int) -> Unit
        composableLambda64 = androidx.compose.d.d.g.a(
            -1067765480,
            false,
            ProcessingScreenLambdas::composableLambda64Content
        ) as (`as`, n, Int) -> Unit
        abandonJobSlot = androidx.compose.d.d.g.a(
            49177553,
            false,
            ProcessingScreenLambdas::abandonJobSlotContent
        ) as (`as`, n, Int) -> Unit
        collectNowSlot = androidx.compose.d.d.g.a(
            -712669958,
            false,
            ProcessingScreenLambdas::collectNowSlotContent
        ) as (`as`, n, Int) -> Unit
        composableLambda67 = androidx.compose.d.d.g.a(
            691050545,
            false,
            ProcessingScreenLambdas::composableLambda67Content
        ) as (n, Int) -> Unit
        composableLambda68 = androidx.compose.d.d.g.a(
            1415763983,
            false,
            ProcessingScreenLambdas::composableLambda68Content
        ) as (`as`, n, Int) -> Unit
        composableLambda69 = androidx.compose.d.d.g.a(
            1561002483,
            false,
            ProcessingScreenLambdas::composableLambda69Content
        ) as (n, Int) -> Unit
        composableLambda70 = androidx.compose.d.d.g.a(
            -1477853604,
            false,
            ProcessingScreenLambdas::composableLambda70Content
        ) as (n, Int) -> Unit
        composableLambda71 = androidx.compose.d.d.g.a(
            -704811653,
            false,
            ProcessingScreenLambdas::composableLambda71Content
        ) as (n, Int) -> Unit
        composableLambda72 = androidx.compose.d.d.g.a(
            1862595628,
            false,
            ProcessingScreenLambdas::composableLambda72Content
        ) as (`as`, n, Int) -> Unit
        composableLambda73 = androidx.compose.d.d.g.a(
            1707467872,
            false,
            ProcessingScreenLambdas::composableLambda73Content
        ) as (`as`, n, Int) -> Unit
        composableLambda74 = androidx.compose.d.d.g.a(
            160475581,
            false,
            ProcessingScreenLambdas::composableLambda74Content
        ) as (n, Int) -> Unit
        composableLambda75 = androidx.compose.d.d.g.a(
            220814822,
            false,
            ProcessingScreenLambdas::composableLambda75Content
        ) as (n, Int) -> Unit
    }
}
