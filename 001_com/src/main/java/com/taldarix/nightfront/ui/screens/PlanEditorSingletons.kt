/*
 * Holds a fixed set of lambda values, each built once through g.a with its own integer key and
 * kept in a field of this object, so every reader gets the same instance. Two shapes appear:
 * two-argument lambdas taking a composer of type n and a changed Int, and three-argument lambdas
 * that also take a receiver of type `as` first. Every body follows the same order: pass a string
 * to q.a, test the changed bits through composer.a, and then either run the q.b()-guarded start
 * call, the content and the q.b()-guarded q.c() end call, or call composer.n() alone. Most bodies
 * pass one literal label to aK.a, while newBlankOption and duplicateOption pass a caption plus one
 * of the two private label lambdas to InfoTipWithText, so those private fields are read by the
 * option fields.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.d.d.g
import androidx.compose.d.n
import androidx.compose.d.q
import androidx.compose.material3.aK
import com.taldarix.nightfront.ui.components.InfoTipWithText

/**
 * Composable lambdas shared by the plan editor screen.
 */
internal object PlanEditorSingletons {
    /**
     * Inside its true branch this body makes only the guarded q.a and q.c calls, with no aK.a or
     * InfoTipWithText call; it is the only field here with no content call. Its key, -303733166,
     * is repeated in the q.a call inside, and every field in this object keeps that same match
     * between the g.a key and the inner q.a key.
     */
    internal val emptyContent =
        g.a(-303733166, false) { composer: n, changed: Int ->
            q.a(composer, "C:PlanEditorScreen.kt#omv17a")
            // Two-argument lambdas test the low two bits of changed, and the condition is false
            // only when those bits equal 2. For example, changed = 2 gives 2 and 3 = 2, so the
            // test is false and composer.n() runs; changed = 0 or 1 gives true and the body runs.
            // The bit changed and 1 is passed alongside as the second argument.
            if (composer.a((changed and 3) != 2, changed and 1)) {
                // The opening q.a call and the closing q.c() call are each guarded by a separate
                // q.b() check, so each one runs only if that check is true at that moment.
                if (q.b()) q.a(
                    -303733166, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$-303733166.<anonymous> (PlanEditorScreen.kt:70)"
                )
                // This end call uses the same test as the opening call, so when q.b() returns the
                // same value at both points, each start call is matched by an end call.
                if (q.b()) q.c()
            } else {
                // Reached when composer.a returns false; the body then adds no content and only
                // calls composer.n().
                composer.n()
            }
        } as Function2<n, Int, Unit>

    /**
     * Private and read only by newBlankOption below, which passes this lambda to InfoTipWithText
     * as an argument instead of calling aK.a itself.
     */
    private val newBlankLabel =
        g.a(1666951241, false) { composer: n, changed: Int ->
            q.a(composer, "C162@7893L17:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 3) != 2, changed and 1)) {
                if (q.b()) q.a(
                    1666951241, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$1666951241.<anonymous> (PlanEditorScreen.kt:162)"
                )
                // The only arguments set here are the literal text and the composer. Every other
                // argument is null, zero or false, and the trailing 6, 0, 262142 are the same
                // fixed integers used by every aK.a call in this object.
                aK.a(
                    "New blank", null, 0L, null, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function2<n, Int, Unit>

    /**
     * This is the three-argument form: the receiver of type `as` comes first, so the value is cast
     * to Function3 instead of Function2. The backticks around `as` are needed because as is a
     * Kotlin keyword.
     */
    internal val newBlankOption =
        g.a(-215702661, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C162@7858L54:PlanEditorScreen.kt#omv17a")
            // Three-argument lambdas mask changed with 0x11 (decimal 17) and treat only 16 as the
            // skip case. For example, changed = 16 gives 16 and 17 = 16, so the test is false and
            // composer.n() runs; changed = 17 gives 17, which is not 16, so the body runs.
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (q.b()) q.a(
                    -215702661, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$-215702661.<anonymous> (PlanEditorScreen.kt:162)"
                )
                // Passes the caption "An empty plan", null, the private newBlankLabel lambda, the
                // composer and the fixed integers 0x186 and 2. The "New blank" literal is stored
                // in newBlankLabel, so changing that text means editing the private field, not
                // this call.
                InfoTipWithText("An empty plan", null, newBlankLabel, composer, 0x186, 2)
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * Same body as newBlankLabel except for the key and the literal "Duplicate". It is private for
     * use by duplicateOption and is kept apart from duplicateBlockLabel, which has the same text
     * but takes the `as` receiver and uses a different key.
     */
    private val duplicateLabel =
        g.a(-1265584910, false) { composer: n, changed: Int ->
            q.a(composer, "C167@8095L17:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 3) != 2, changed and 1)) {
                if (q.b()) q.a(
                    -1265584910, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$-1265584910.<anonymous> (PlanEditorScreen.kt:167)"
                )
                aK.a(
                    "Duplicate", null, 0L, null, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function2<n, Int, Unit>

    internal val duplicateOption =
        g.a(1980214180, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C167@8055L59:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (q.b()) q.a(
                    1980214180, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$1980214180.<anonymous> (PlanEditorScreen.kt:167)"
                )
                // Mirrors newBlankOption with a different caption and with duplicateLabel in place
                // of newBlankLabel; both calls pass 0x186 and 2 unchanged.
                InfoTipWithText("A copy of this plan to edit", null, duplicateLabel, composer, 0x186, 2)
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * renameButtonLabel and renameConfirmLabel show the same "Rename" literal through separate
     * instances with separate keys, so editing one label's text leaves the other unchanged.
     */
    internal val renameButtonLabel =
        g.a(192501817, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C169@8200L14:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (q.b()) q.a(
                    192501817, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$192501817.<anonymous> (PlanEditorScreen.kt:169)"
                )
                aK.a(
                    "Rename", null, 0L, null, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * "Delete" here and "Delete block" in deleteBlockLabel are separate literals, so changing one
     * does not affect the other.
     */
    internal val deleteButtonLabel =
        g.a(-872273694, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C174@8342L14:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (q.b()) q.a(
                    -872273694, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$-872273694.<anonymous> (PlanEditorScreen.kt:174)"
                )
                aK.a(
                    "Delete", null, 0L, null, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    internal val undoButtonLabel =
        g.a(-1556503999, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C179@8503L12:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (q.b()) q.a(
                    -1556503999, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$-1556503999.<anonymous> (PlanEditorScreen.kt:179)"
                )
                // The argument list wraps at a different point than in the other fields, but it
                // holds the same values in the same order.
                aK.a(
                    "Undo", null, 0L, null, 0L, null, null,
                    null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * Same shape as undoButtonLabel, with the same fixed aK.a arguments; only the key and the
     * literal "Redo" differ.
     */
    internal val redoButtonLabel =
        g.a(2054232992, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C182@8632L12:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (q.b()) q.a(
                    2054232992, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$2054232992.<anonymous> (PlanEditorScreen.kt:182)"
                )
                aK.a(
                    "Redo", null, 0L, null, 0L, null, null,
                    null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * Identical in text to renameButtonLabel but built under its own key, so the two stay
     * independent values.
     */
    internal val renameConfirmLabel =
        g.a(-1428408382, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C214@9821L14:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (q.b()) q.a(
                    -1428408382, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$-1428408382.<anonymous> (PlanEditorScreen.kt:214)"
                )
                aK.a(
                    "Rename", null, 0L, null, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * renameCancelLabel and cancelLabel share the "Cancel" text but are separate values with
     * different keys; a change to one label must be repeated in the other if both should match.
     */
    internal val renameCancelLabel =
        g.a(1097087300, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C217@9944L14:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (q.b()) q.a(
                    1097087300, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$1097087300.<anonymous> (PlanEditorScreen.kt:217)"
                )
                aK.a(
                    "Cancel", null, 0L, null, 0L, null,
                    null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * Unlike the button labels, this is a two-argument lambda with no `as` receiver, so it is
     * typed Function2 and uses the mask-3 test instead of the 0x11 test.
     */
    internal val renameDialogTitle =
        g.a(983632265, false) { composer: n, changed: Int ->
            q.a(composer, "C203@9377L19:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 3) != 2, changed and 1)) {
                if (q.b()) q.a(
                    983632265, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$983632265.<anonymous> (PlanEditorScreen.kt:203)"
                )
                aK.a(
                    "Rename plan", null, 0L, null, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function2<n, Int, Unit>

    /**
     * Like the other three-argument labels, the body reads only composer and changed; the leading
     * `as` value is received but not passed to aK.a.
     */
    internal val copyBlockLabel =
        g.a(1277412259, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C278@12613L12:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (q.b()) q.a(
                    1277412259, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$1277412259.<anonymous> (PlanEditorScreen.kt:278)"
                )
                aK.a(
                    "Copy", null, 0L, null, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * Has the same text as the private duplicateLabel, but this version is internal, takes the
     * `as` receiver and is called directly, not through InfoTipWithText.
     */
    internal val duplicateBlockLabel =
        g.a(-1911640847, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C290@13280L17:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (q.b()) q.a(
                    -1911640847, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$-1911640847.<anonymous> (PlanEditorScreen.kt:290)"
                )
                aK.a(
                    "Duplicate", null, 0L, null, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * Follows the same skip rule as the other three-argument fields: only changed values whose
     * 0x11 bits equal 16 reach composer.n().
     */
    internal val pasteAfterLabel =
        g.a(-387969688, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C294@13543L19:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (q.b()) q.a(
                    -387969688, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$-387969688.<anonymous> (PlanEditorScreen.kt:294)"
                )
                aK.a(
                    "Paste after", null, 0L, null, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * The literal "Delete block" is the longest text passed to aK.a here, but the fixed trailing
     * arguments stay the same as in every other label.
     */
    internal val deleteBlockLabel =
        g.a(1980383130, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C298@13757L20:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (q.b()) q.a(
                    1980383130, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$1980383130.<anonymous> (PlanEditorScreen.kt:298)"
                )
                aK.a(
                    "Delete block", null, 0L, null, 0L, null, null,
                    null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * applyLabel and cancelLabel below are a pair of three-argument labels that differ only in key
     * and literal.
     */
    internal val applyLabel =
        g.a(1346322204, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C452@20801L13:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (q.b()) q.a(
                    1346322204, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$1346322204.<anonymous> (PlanEditorScreen.kt:452)"
                )
                aK.a(
                    "Apply", null, 0L, null, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>

    /**
     * This is the last field in the object. Like every field here, it is created when the object
     * is first accessed and is then reused on every read.
     */
    internal val cancelLabel =
        g.a(1081674714, false) { scope: `as`, composer: n, changed: Int ->
            q.a(composer, "C455@20900L14:PlanEditorScreen.kt#omv17a")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (q.b()) q.a(
                    1081674714, changed, -1,
                    "com.taldarix.nightfront.ui.screens.ComposableSingletons\$PlanEditorScreenKt.lambda$1081674714.<anonymous> (PlanEditorScreen.kt:455)"
                )
                aK.a(
                    "Cancel", null, 0L, null, 0L, null,
                    null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 6, 0, 262142
                )
                if (q.b()) q.c()
            } else {
                composer.n()
            }
        } as Function3<`as`, n, Int, Unit>
}
