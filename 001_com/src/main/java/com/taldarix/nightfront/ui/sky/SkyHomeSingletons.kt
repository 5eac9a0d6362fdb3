/*
 * Builds four fixed-text label values for SkyHome.kt with the same structure as
 * SkyCatalogPanelsSingletons. Each property wraps a forwarding lambda through g.a with its own key
 * and casts the result to a function of (`as`, n, Int). When invoked, its render function calls
 * q.a with a source string and checks changed through composer.a. It then either passes its one
 * string to aK.a, bracketed by q.b()-guarded q.a and q.c() calls, or calls composer.n().
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.b.f.`as`
import androidx.compose.d.d.g
import androidx.compose.d.n
import androidx.compose.d.q
import androidx.compose.material3.aK

/**
 * Label content lambdas of `SkyHome.kt`, each created once as a composable lambda instance
 * that shows a fixed text.
 */
object SkyHomeSingletons {

    /**
     * Initialized once on first access to SkyHomeSingletons and reused on every read. The key
     * 1051110888 is repeated as a literal in renderCreateGallery's q.a call and trace string.
     */
    val createGalleryLabel: (`as`, n, Int) -> Unit =
        g.a(
            1051110888,
            false,
            { any: `as`, composer: n, changed: Int -> renderCreateGallery(any, composer, changed) },
        ) as (`as`, n, Int) -> Unit

    val openGalleryLabel: (`as`, n, Int) -> Unit =
        g.a(
            -1510038943,
            false,
            { any: `as`, composer: n, changed: Int -> renderOpenGallery(any, composer, changed) },
        ) as (`as`, n, Int) -> Unit

    val frameTargetLabel: (`as`, n, Int) -> Unit =
        g.a(
            -1923503343,
            false,
            { any: `as`, composer: n, changed: Int -> renderFrameTarget(any, composer, changed) },
        ) as (`as`, n, Int) -> Unit

    /**
     * The cast fails with ClassCastException during object initialization if g.a does not return a
     * three-argument function. That failure would also stop the other three labels, which are
     * initialized together.
     */
    val tryAgainLabel: (`as`, n, Int) -> Unit =
        g.a(
            -1131944077,
            false,
            { any: `as`, composer: n, changed: Int -> renderTryAgain(any, composer, changed) },
        ) as (`as`, n, Int) -> Unit

    private fun renderCreateGallery(any: `as`, composer: n, changed: Int) {
        q.a(composer, "C96@4876L24:SkyHome.kt#xn4nk4")
        // The mask works as in the catalog panels: changed = 16 yields 16 and passes false, while
        // changed = 17 or 0 passes true. The second argument is changed and 1.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1051110888, changed, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyHomeKt.lambda\$1051110888.<anonymous> (SkyHome.kt:96)")
            }
            aK.a(
                "Create a gallery…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 6, 0, 262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun renderOpenGallery(any: `as`, composer: n, changed: Int) {
        q.a(composer, "C101@5183L22:SkyHome.kt#xn4nk4")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1510038943, changed, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyHomeKt.lambda\$-1510038943.<anonymous> (SkyHome.kt:101)")
            }
            // The text ends in a single ellipsis character, so it stays one character long here.
            aK.a(
                "Open an existing gallery…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 6, 0, 262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun renderFrameTarget(any: `as`, composer: n, changed: Int) {
        q.a(composer, "C108@5643L31:SkyHome.kt#xn4nk4")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1923503343, changed, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyHomeKt.lambda\$-1923503343.<anonymous> (SkyHome.kt:108)")
            }
            // This is the longest text in either object; like the others, it is passed to aK.a
            // unchanged, with the same trailing arguments.
            aK.a(
                "Or frame a target for one of your configs", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 6, 0, 262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    private fun renderTryAgain(any: `as`, composer: n, changed: Int) {
        q.a(composer, "C141@7183L23:SkyHome.kt#xn4nk4")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1131944077, changed, -1, "com.taldarix.nightfront.ui.sky.ComposableSingletons\$SkyHomeKt.lambda\$-1131944077.<anonymous> (SkyHome.kt:141)")
            }
            aK.a(
                "Try again", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 6, 0, 262142,
            )
            if (q.b()) {
                q.c()
            }
        } else {
            // Only reached when composer.a returns false. No text call happens on this path.
            composer.n()
        }
    }
}
