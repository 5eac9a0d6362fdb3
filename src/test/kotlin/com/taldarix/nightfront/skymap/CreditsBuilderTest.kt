/*
 * Builds credits for two survey ids, an unknown id, a swapped NINA cache credit and two vector
 * layers, then checks their order and that nothing repeats.
 */
package com.taldarix.nightfront.skymap

import kotlin.test.Test
import kotlin.test.assertEquals

class CreditsBuilderTest {
    @Test
    fun `credits follow the surveys, then the basemap and extra layers, each acknowledgment once`() {
        val nsns = SurveyCatalog.getById("simg.de/P/NSNS/DR0_2/ohs8")!!
        val credits = CreditsBuilder.buildCredits(
            linkedMapOf(nsns.id to nsns.credit, "simg.de/P/NSNS/DR0_2/halpha8" to "NSNS Ha", "unknown" to nsns.credit),
            SurveyCatalog::getById,
            NinaCacheCredit.build(swapped = true),
            listOf(catalogsDescriptor, VectorLayer("lines", "Lines", null)),
        )
        // The "Lines" layer has a null credit and adds nothing.
        assertEquals(listOf(nsns.credit, "NSNS Ha", NinaCacheCredit.build(true).credit, catalogsDescriptor.credit), credits.credits)
        // Of the three ids, only nsns gives an acknowledgment.
        assertEquals(listOf(nsns.title), credits.acknowledgments.map { it.title })
        assertEquals(nsns.acknowledgment, credits.acknowledgments.single().text)
    }
}
