/*
 * Builds eight fixed-text label values, each once, by passing a numeric key, false and a
 * forwarding lambda to g.a and casting the result to a function of (`as`, n, Int). Invoking one of
 * these values runs its private render function with the same three arguments. Every render
 * function follows the same order: q.a with the composer and a source string, a check of the
 * changed flags through composer.a, then either one fixed string passed to aK.a or a call to
 * composer.n(). The key given to g.a reappears as the first argument of the q.a call inside the
 * matching render function.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.b.f.`as`
import androidx.compose.d.d.g
import androidx.compose.d.n
import androidx.compose.d.q
import androidx.compose.material3.aK

/**
 * Label content lambdas of `SkyCatalogPanels.kt`, each created once as a composable lambda
 * instance that shows a fixed text.
 */
object SkyCatalogPanelsSingletons {

    /**
     * As an object property this is initialized once, when SkyCatalogPanelsSingletons is first
     * accessed, and the same instance is returned on every read; the cast throws
     * ClassCastException at that moment if g.a returns something that is not a three-argument
     * function.
     */
    val closeLabel: (`as`, n, Int) -> Unit =
        g.a(
            2035479531,
            false,
            { any: `as`, composer: n, changed: Int -> renderCloseButton(any, composer, changed) },
        ) as (`as`, n, Int) -> Unit

    /**
     * renderDownloadCatalogs repeats 1521408947 as a literal in its q.a call and its trace string;
     * nothing but the matching literals ties that key to this one, so changing one copy leaves the
     * others as they were.
     */
    val downloadCatalogsLabel: (`as`, n, Int) -> Unit =
        g.a(
            1521408947,
            false,
            { any: `as`, composer: n, changed: Int -> renderDownloadCatalogs(any, composer, changed) },
        ) as (`as`, n, Int) -> Unit

    val clearLabel: (`as`, n, Int) -> Unit =
        g.a(
            -1633948519,
            false,
            { any: `as`, composer: n, changed: Int -> renderClear(any, composer, changed) },
        ) as (`as`, n, Int) -> Unit

    val rankInDiscoveryLabel: (`as`, n, Int) -> Unit =
        g.a(
            701130932,
            false,
            { any: `as`, composer: n, changed: Int -> renderRankInDiscovery(any, composer, changed) },
        ) as (`as`, n, Int) -> Unit

    /**
     * Shows the same "Clear" text as clearLabel but has its own key, -332897918, and its own
     * render function, so the two labels are separate instances rather than one shared value.
     */
    val clearSelectionLabel: (`as`, n, Int) -> Unit =
        g.a(
            -332897918,
            false,
            { any: `as`, composer: n, changed: Int -> renderClearSelection(any, composer, changed) },
        ) as (`as`, n, Int) -> Unit

    val frameThisLabel: (`as`, n, Int) -> Unit =
        g.a(
            -788578004,
            false,
            { any: `as`, composer: n, changed: Int -> renderFrameThis(any, composer, changed) },
        ) as (`as`, n, Int) -> Unit

    val astroBinLabel: (`as`, n, Int) -> Unit =
        g.a(
            1093087333,
            false,
            { any: `as`, composer: n, changed: Int -> renderAstroBin(any, composer, changed) },
        ) as (`as`, n, Int) -> Unit

    val createPlannedTargetLabel: (`as`, n, Int) -> Unit =
        g.a(
            -1346626228,
            false,
            { any: `as`, composer: n, changed: Int -> renderCreatePlannedTarget(any, composer, changed) },
        ) as (`as`, n, Int) -> Unit

    private fun renderCloseButton(any: `as`, composer: n, changed: Int) {
        q.a(composer, "C92@4538L26:SkyCatalogPanels.kt#xn4nk4")
        // changed and 0x11 keeps bits 0 and 4. For changed = 16 the masked value is 16, so false
        // is the first argument. For changed = 17 it is 17, and for changed = 0 it is 0; both of
        // these pass true. The second argument is bit 0 alone: 1 for 17, and 0 for 16 or 0.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            // The same q.b() check guards this start call and the q.c() call after the text. When
            // it holds, the aK.a call is bracketed by q.a(2035479531, changed, -1, ...) before it
            // and q.c() after it.
            if (q.b()) {
                q.a(2035479531, changed, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyCatalogPanelsKt.lambda\$2035479531.<anonymous> (SkyCatalogPanels.kt:92)")
            }
            // Across every render function here, only the string argument differs. The composer is
            // passed through, followed by 6, 0 and 262142 each time.
            aK.a(
                "Close", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 6, 0, 262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            // Reached only when composer.a returns false. On this path neither aK.a nor either
            // q.b() check runs.
            composer.n()
        }
    }

    private fun renderDownloadCatalogs(any: `as`, composer: n, changed: Int) {
        q.a(composer, "C98@4897L26:SkyCatalogPanels.kt#xn4nk4")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1521408947, changed, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyCatalogPanelsKt.lambda\$1521408947.<anonymous> (SkyCatalogPanels.kt:98)")
            }
            aK.a(
                "Download catalogs", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 6, 0, 262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun renderClear(any: `as`, composer: n, changed: Int) {
        q.a(composer, "C109@5535L26:SkyCatalogPanels.kt#xn4nk4")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1633948519, changed, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyCatalogPanelsKt.lambda\$-1633948519.<anonymous> (SkyCatalogPanels.kt:109)")
            }
            aK.a(
                "Clear", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 6, 0, 262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun renderRankInDiscovery(any: `as`, composer: n, changed: Int) {
        q.a(composer, "C176@9385L41:SkyCatalogPanels.kt#xn4nk4")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(701130932, changed, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyCatalogPanelsKt.lambda\$701130932.<anonymous> (SkyCatalogPanels.kt:176)")
            }
            // The text ends in a single ellipsis character, not three dots, and the literal passes
            // it to aK.a unchanged.
            aK.a(
                "Rank in Discovery…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 6, 0, 262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun renderClearSelection(any: `as`, composer: n, changed: Int) {
        q.a(composer, "C204@10949L37:SkyCatalogPanels.kt#xn4nk4")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-332897918, changed, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyCatalogPanelsKt.lambda\$-332897918.<anonymous> (SkyCatalogPanels.kt:204)")
            }
            aK.a(
                "Clear", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 6, 0, 262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun renderFrameThis(any: `as`, composer: n, changed: Int) {
        q.a(composer, "C269@14470L31:SkyCatalogPanels.kt#xn4nk4")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-788578004, changed, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyCatalogPanelsKt.lambda\$-788578004.<anonymous> (SkyCatalogPanels.kt:269)")
            }
            aK.a(
                "Frame this", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 6, 0, 262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun renderAstroBin(any: `as`, composer: n, changed: Int) {
        q.a(composer, "C273@14678L29:SkyCatalogPanels.kt#xn4nk4")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1093087333, changed, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyCatalogPanelsKt.lambda\$1093087333.<anonymous> (SkyCatalogPanels.kt:273)")
            }
            aK.a(
                "AstroBin", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 6, 0, 262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Same three-step order as the other render functions: q.a first, then the flag check, then
     * either the text with its q.b()-guarded start and end calls or composer.n().
     */
    private fun renderCreatePlannedTarget(any: `as`, composer: n, changed: Int) {
        q.a(composer, "C278@14922L27:SkyCatalogPanels.kt#xn4nk4")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1346626228, changed, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyCatalogPanelsKt.lambda\$-1346626228.<anonymous> (SkyCatalogPanels.kt:278)")
            }
            aK.a(
                "Create planned target…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 6, 0, 262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            // As in every render function here, this call is the only action when composer.a
            // returns false.
            composer.n()
        }
    }
}
