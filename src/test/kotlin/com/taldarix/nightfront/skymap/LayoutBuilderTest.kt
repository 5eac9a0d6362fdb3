/*
 * Drives LayoutBuilder.buildLayout over a fixed 10° view at order 4 in three setups: every texture
 * cached, only order-3 textures cached, and a coverage index that lists none of the view's cells.
 * The first lambda returns a cached texture size for a key, or null when none is cached. The third
 * returns an optional coverage index; the second stays false throughout.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyView
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LayoutBuilderTest {
    private val view = SkyView.create(83.8, -5.4, 10.0, 1000.0, 800.0)
    /**
     * The id serves as title, URL path and credit. A null format gives a survey that produces no
     * layer, as the single layer in the first case shows.
     */
    private fun survey(id: String, format: String? = "jpeg") = HipsSurvey(
        id, id, "image", listOf("http://127.0.0.1/$id"), null, "equatorial", 0, 9, 512, format, 1.0, "credit $id", group = "g",
    )

    @Test
    fun `the tiles covering a view are laid from their own textures, else from an ancestor's sub-window`() {
        val dss = survey("dss")
        val cells = HealpixCoverage.coveringPixels(view, 4, galactic = false)
        // Two surveys go in, but "off" has no tile format, so only dss reaches items and credits.
        val own = LayoutBuilder.buildLayout(view, listOf(dss, survey("off", format = null)), { 512 }, { false }, { null })
        val layer = own.items.single()
        assertEquals(4, layer.order)
        assertEquals(cells, layer.tiles.map { it.ipix })
        // With every order-4 texture cached, each tile uses its own key and the full 512-pixel
        // map.
        assertTrue(layer.tiles.all { it.texture == ImageStar("dss", 4, it.ipix) && it.map == TexMap.ofSize(512) })
        assertEquals(false, layer.partial)
        assertEquals(mapOf("dss" to "credit dss"), own.credits)

        // Only order-3 textures are cached: each order-4 tile draws its quarter of its parent and is still wanted.
        val fromParent = LayoutBuilder.buildLayout(view, listOf(dss), { if (it.order == 3 && !it.isInvalid) 256 else null }, { false }, { null })
        val tile = fromParent.items.single().tiles.first()
        // The tile's order-4 pixel coordinates pick which quarter of its parent, ipix ushr 2, it
        // samples through subTile(1, x, y).
        val (x, y) = HealpixGrid.toPixelCoords(4, tile.ipix)
        assertEquals(ImageStar("dss", 3, tile.ipix ushr 2), tile.texture)
        assertEquals(TexMap.ofSize(256).subTile(1, x, y), tile.map)
        // wants starts with the survey-wide key, then lists every order-4 cell in view, because
        // those textures are still missing even though parents stand in.
        assertEquals(listOf(ImageStar.forSurvey("dss")) + cells.map { ImageStar("dss", 4, it) }, fromParent.wants)

        // A coverage index listing none of the cells leaves the layer empty and partial.
        val uncovered = LayoutBuilder.buildLayout(view, listOf(dss), { 512 }, { false }, { CellIndex(mapOf(0 to longArrayOf(11))) })
        // The index lists only cell 11 under key 0, so none of the view's cells qualifies; no tile
        // is laid and the layer is flagged partial.
        assertTrue(uncovered.items.single().let { it.tiles.isEmpty() && it.partial })
    }
}
