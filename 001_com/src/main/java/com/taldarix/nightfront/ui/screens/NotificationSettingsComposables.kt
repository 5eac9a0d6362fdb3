/*
 * Holds nine prebuilt Function3 values, each made once through g.a with its own fixed integer key
 * and the flag false, so every reader of a property gets the same instance. Each lambda takes a
 * scope, a composer of type n and a changed Int. It first passes a description string to q.a, then
 * calls composer.a with two values taken from the bits of changed. When that returns true, it
 * calls aK.a with one fixed label such as "All", "None" or "Cancel"; otherwise it calls
 * composer.n(). The lambdas share no state and never read their scope parameter.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.material3.aK
import androidx.compose.d.n
import androidx.compose.d.q
import kotlin.jvm.functions.Function3

/**
 * The object has only vals set when it is first accessed and never reassigned, so reading a
 * property again returns the same lambda rather than building a new one.
 */
object NotificationSettingsComposables {
    // Cached lambda instances for NotificationSettingsSection
    val lambda362258176: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(362258176, false) { scope: `as`, composerArg: n, changedArg: Int ->
        q.a(composerArg, "C142@8209L11:NotificationSettingsSection.kt#omv17a")
        // composerArg and changedArg are copied to locals of equal value, and the rest of the body
        // reads only these locals.
        val composer = composerArg
        val changed = changedArg
        // The first argument is false only when bit 0 of changed is clear and bit 4 is set. For
        // example, changed = 16 gives 16 and 0x11 = 16, so false, while changed = 17 gives 17, so
        // true, with a second argument of 1. Changed = 0 gives true with a second argument of 0. A
        // false result from composer.a sends control to the else branch.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            // q.b() is checked here and again before q.c(), so the q.a call with this lambda's key
            // and the matching q.c() run only when the check is true at both points.
            if (q.b()) {
                q.a(362258176, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$NotificationSettingsSectionKt.lambda$362258176.<anonymous> (NotificationSettingsSection.kt:142)")
            }
            // The label is the only argument to aK.a that differs between the nine lambdas; every
            // other argument, including the trailing 6, 0, 262142, is the same in each.
            aK.a("All", null, 0, null, 0, null, null, null, 0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            // Reached only when composer.a returns false; aK.a is not called and the label is not
            // used in this call.
            composer.n()
        }
    } as Function3<`as`, n, Int, Unit>

    // Cached lambda instances for NotificationSettingsSection
    val lambda1955857641: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(1955857641, false) { scope: `as`, composerArg: n, changedArg: Int ->
        q.a(composerArg, "C143@8311L12:NotificationSettingsSection.kt#omv17a")
        val composer = composerArg
        val changed = changedArg
        // The same bit test as in the first lambda; changed = 16 still leads to composer.n().
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1955857641, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$NotificationSettingsSectionKt.lambda$1955857641.<anonymous> (NotificationSettingsSection.kt:143)")
            }
            // Differs from the lambda above only in its key, its q.a description string and the
            // label.
            aK.a("None", null, 0, null, 0, null, null, null, 0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    } as Function3<`as`, n, Int, Unit>

    // Cached lambda instances for NotificationSettingsSection
    val lambda263125975: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-263125975, false) { scope: `as`, composerArg: n, changedArg: Int ->
        q.a(composerArg, "C196@11147L13:NotificationSettingsSection.kt#omv17a")
        // The key passed to g.a and q.a is -263125975, while the property name drops the minus
        // sign. Every key below is negative in the same way except the one for lambda1057973195,
        // which is positive.
        val composer = composerArg
        val changed = changedArg
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-263125975, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$NotificationSettingsSectionKt.lambda$-263125975.<anonymous> (NotificationSettingsSection.kt:196)")
            }
            // The label ends with a single ellipsis character rather than three dots, so any
            // search or comparison on it must use that character.
            aK.a("Link…", null, 0, null, 0, null, null, null, 0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    } as Function3<`as`, n, Int, Unit>

    // Cached lambda instances for NotificationSettingsSection
    val lambda1786400765: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-1786400765, false) { scope: `as`, composerArg: n, changedArg: Int ->
        q.a(composerArg, "C198@11334L14:NotificationSettingsSection.kt#omv17a")
        val composer = composerArg
        val changed = changedArg
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1786400765, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$NotificationSettingsSectionKt.lambda$-1786400765.<anonymous> (NotificationSettingsSection.kt:198)")
            }
            // Keyed -1786400765 in both g.a and q.a; a key change must be made in both places to
            // stay paired.
            aK.a("Unlink", null, 0, null, 0, null, null, null, 0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    } as Function3<`as`, n, Int, Unit>

    // Cached lambda instances for NotificationSettingsSection
    val lambda273279845: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-273279845, false) { scope: `as`, composerArg: n, changedArg: Int ->
        q.a(composerArg, "C238@13463L17:NotificationSettingsSection.kt#omv17a")
        val composer = composerArg
        val changed = changedArg
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-273279845, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$NotificationSettingsSectionKt.lambda$-273279845.<anonymous> (NotificationSettingsSection.kt:238)")
            }
            // The q.a description string here ends with :238, the same number that follows the C
            // at its start, as it does in each lambda.
            aK.a("Send test", null, 0, null, 0, null, null, null, 0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    } as Function3<`as`, n, Int, Unit>

    // Cached lambda instances for NotificationSettingsSection
    val lambda452928352: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-452928352, false) { scope: `as`, composerArg: n, changedArg: Int ->
        q.a(composerArg, "C373@20050L12:NotificationSettingsSection.kt#omv17a")
        val composer = composerArg
        val changed = changedArg
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-452928352, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$NotificationSettingsSectionKt.lambda$-452928352.<anonymous> (NotificationSettingsSection.kt:373)")
            }
            // This label differs from "Link…" only by the missing ellipsis; the two are separate
            // instances with separate keys.
            aK.a("Link", null, 0, null, 0, null, null, null, 0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    } as Function3<`as`, n, Int, Unit>

    // Cached lambda instances for NotificationSettingsSection
    val lambda1057973195: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(1057973195, false) { scope: `as`, composerArg: n, changedArg: Int ->
        q.a(composerArg, "C376@20247L22:NotificationSettingsSection.kt#omv17a")
        val composer = composerArg
        val changed = changedArg
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1057973195, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$NotificationSettingsSectionKt.lambda$1057973195.<anonymous> (NotificationSettingsSection.kt:376)")
            }
            // Like every lambda in this object, this one is built with false as the second
            // argument to g.a.
            aK.a("Remove webhook", null, 0, null, 0, null, null, null, 0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    } as Function3<`as`, n, Int, Unit>

    // Cached lambda instances for NotificationSettingsSection
    val lambda858441804: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-858441804, false) { scope: `as`, composerArg: n, changedArg: Int ->
        q.a(composerArg, "C378@20373L17:NotificationSettingsSection.kt#omv17a")
        val composer = composerArg
        val changed = changedArg
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-858441804, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$NotificationSettingsSectionKt.lambda$-858441804.<anonymous> (NotificationSettingsSection.kt:378)")
            }
            // The q.c() call is reached only on the true branch, after aK.a returns.
            aK.a("Try again", null, 0, null, 0, null, null, null, 0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    } as Function3<`as`, n, Int, Unit>

    // Cached lambda instances for NotificationSettingsSection
    val lambda77429015: Function3<`as`, n, Int, Unit> = androidx.compose.d.d.g.a(-77429015, false) { scope: `as`, composerArg: n, changedArg: Int ->
        q.a(composerArg, "C383@20523L14:NotificationSettingsSection.kt#omv17a")
        val composer = composerArg
        val changed = changedArg
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-77429015, changed, -1, "com.taldarix.nightfront.ui.screens.ComposableSingletons\$NotificationSettingsSectionKt.lambda$-77429015.<anonymous> (NotificationSettingsSection.kt:383)")
            }
            // The label "Cancel" is passed to aK.a only when composer.a returns true.
            aK.a("Cancel", null, 0, null, 0, null, null, null, 0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            // On this branch the lambda returns Unit without calling aK.a, the same as on every
            // other skip path in the object.
            composer.n()
        }
    } as Function3<`as`, n, Int, Unit>
}
