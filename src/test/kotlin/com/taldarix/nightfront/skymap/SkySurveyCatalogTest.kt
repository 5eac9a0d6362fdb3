/*
 * Builds a SkySurveyCatalog from preferences naming the shown survey, the surveys switched off,
 * added surveys and an order. It checks lookup of added surveys, the off-list filter, the selected
 * survey, fallback order and target resolution.
 */
package com.taldarix.nightfront.skymap

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SkySurveyCatalogTest {
    @Test
    fun `added surveys join the bundled list, the off list hides and the order decides the fallbacks`() {
        val sdss = "CDS/P/SDSS9/color"
        // The added survey takes its title from obs_title and also carries hips_order and a tile
        // format in its properties.
        val mine = AddedSkySurvey("url:mine", "url", "https://hips.example.org/mine", mapOf("hips_order" to "7", "obs_title" to "Mine", "hips_tile_format" to "png"))
        val catalog = SkySurveyCatalog(SkyImageryPreferences(
            shown = sdss,
            off = listOf("CDS/P/2MASS/color", "CDS/P/DSS2/color", "gone"),
            added = listOf(mine, AddedSkySurvey("odd", "weird", "x"), AddedSkySurvey("noorder", "url", "https://hips.example.org/x")),
            order = listOf(sdss, "url:mine", "CDS/P/DSS2/color"),
        ))
        val added = catalog.findSurvey("url:mine")!!
        assertEquals("Mine", added.title)
        assertEquals(listOf("https://hips.example.org/mine"), added.serviceUrls)
        // "odd" has kind "weird" and no properties, and "noorder" lacks hips_order; neither can be
        // found.
        assertNull(catalog.findSurvey("odd"))
        assertNull(catalog.findSurvey("noorder"))
        assertFalse(catalog.isAllowed(catalog.findSurvey("CDS/P/2MASS/color")!!))
        assertTrue(catalog.isAllowed(SurveyCatalog.getDefaultSource()))
        assertEquals(sdss, catalog.selectedSurvey().id)
        // Fallbacks follow the order list, and DSS2 stays among them even though it is switched
        // off.
        assertEquals(listOf(sdss, "url:mine", "CDS/P/DSS2/color"), catalog.fallbackSurveysFor(catalog.selectedSurvey()).map { it.id })
        // The added survey resolves to DSS2 as its target, while the survey looked up by id
        // resolves to itself.
        assertEquals("CDS/P/DSS2/color", SurveyTargetResolver.resolveTarget(added).id)
        assertEquals("simg.de/P/NSNS/DR0_2/ohs8", SurveyTargetResolver.resolveTarget(SurveyCatalog.getById("simg.de/P/NSNS/DR0_2/ohs8")).id)
    }
}
