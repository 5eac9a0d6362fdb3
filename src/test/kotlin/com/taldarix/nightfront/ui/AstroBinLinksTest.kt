/*
 * Checks how AstroBinLinks cleans its input. Search names are trimmed, their inner whitespace is
 * collapsed and spaces are encoded as +. parseFilter accepts a bare number or the number after
 * /filter/ in an equipment URL.
 */
package com.taldarix.nightfront.ui

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class AstroBinLinksTest {
    @Test
    fun `a search link carries the name with its whitespace collapsed`() {
        assertEquals("https://www.astrobin.com/search/?q=NGC+7000", AstroBinLinks.searchUrl("  NGC \t 7000 "))
        // The blank first value is skipped, and the chosen value has its whitespace collapsed too.
        assertEquals("M 31", AstroBinLinks.firstNonBlank(" ", "M  31", "x"))
    }

    @Test
    fun `a filter is a bare number or the number of an equipment page, never zero`() {
        assertEquals(AstroBinLinks.FilterInput.Id(42), AstroBinLinks.parseFilter(" 42 "))
        assertEquals(
            AstroBinLinks.FilterInput.Id(1234),
            AstroBinLinks.parseFilter("https://app.astrobin.com/equipment/explorer/filter/1234/some-filter"),
        )
        assertEquals(AstroBinLinks.FilterInput.Blank, AstroBinLinks.parseFilter("   "))
        // Zero is refused even when padded, and so is a path segment with trailing letters.
        assertIs<AstroBinLinks.FilterInput.Invalid>(AstroBinLinks.parseFilter("00"))
        assertIs<AstroBinLinks.FilterInput.Invalid>(AstroBinLinks.parseFilter("/filter/42abc"))
    }
}
