/*
 * Adds a picture to a new gallery and places it by hand. A press on empty sky pans, a press inside
 * the image moves it, and a press on a corner handle turns it about its centre. The final
 * placement, applied through the solver, keeps the pose in its saved WCS and keeps its "hand"
 * source.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.skymap.GuidedPlacementModel
import com.taldarix.nightfront.skymap.ImagePositioner
import com.taldarix.nightfront.skymap.PlacementPose
import com.taldarix.nightfront.skymap.PostRequest
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull

class GuidedPlacementDragTest {
    @Test
    fun `dragging the image moves it, its corner handle turns it, and the saved placement keeps the pose`() = runBlocking {
        val dir = Files.createTempDirectory("sky-place")
        val source = dir.resolve("m42.png")
        ImageIO.write(BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", source.toFile())
        val sky = BandSwitchState(catalog = { CatalogLoader() })
        sky.openGallery(dir.resolve("gallery"), OpenMode.EITHER).join()
        val session = assertNotNull(sky.session)
        sky.addImages(session, listOf(PostRequest(source, "M42"))).join()
        val entry = session.index.entries.single()
        val view = SkyView.create(83.8, -5.4, 2.0, 800.0, 600.0)
        // The image starts at the view's centre RA and Dec at 60 arcsec per pixel, the scale
        // checked after the turn. At 64×40 px that is 64 × 60″ ≈ 1.07° wide, and it covers the
        // centre pixel (400, 300) where the inside press is made.
        val editor = PlacementEditor(GuidedPlacementModel(entry.id, entry.width, entry.height, PlacementPose(83.8, -5.4, 0.0, 60.0), false, "hand"))

        // Empty sky pans; a press inside the image moves it by the drag.
        assertEquals(FrameAction.PanAction, hitTest(editor, view, 10.0, 10.0))
        assertIs<FrameAction.SingleAction>(hitTest(editor, view, 400.0, 300.0))
        // The image centre moves from (400, 300) to (500, 300), as the asserts below check to
        // within half a pixel.
        editor.placeAtPoint(view, 100.0, 0.0)
        val moved = assertNotNull(view.project(editor.placement.pose.raDeg, editor.placement.pose.decDeg))
        assertEquals(500.0, moved.x, 0.5)
        assertEquals(300.0, moved.y, 0.5)

        // A press on a corner handle turns the image about its centre: the corner follows the pointer.
        val corner = assertNotNull(ImagePositioner.cornerPixels(view, assertNotNull(editor.placement.wcs))[1])
        val turn = assertIs<FrameAction.MosaicAction>(hitTest(editor, view, corner.x, corner.y))
        // The handle's distance from the centre is kept, so the point straight above the centre at
        // that distance can be reached by turning alone.
        val distance = Math.hypot(corner.x - moved.x, corner.y - moved.y)
        // Dragging the handle to that point turns the image. The scale must stay at 60 arcsec per
        // pixel, and the corner must land on the pointer to within 1 px.
        editor.placeWithBounds(turn.skyObject, view, turn.original, ScreenPoint(moved.x, moved.y - distance))
        val pose = editor.placement.pose
        assertEquals(60.0, pose.scaleArcsecPerPx, 0.5)
        val turned = assertNotNull(ImagePositioner.cornerPixels(view, assertNotNull(editor.placement.wcs))[1])
        assertEquals(moved.x, turned.x, 1.0)
        assertEquals(moved.y - distance, turned.y, 1.0)

        val saved = sky.solver!!.applyPlacement(entry.id, editor.placement.toPlacement("2026-01-02T00:00:00Z"))
        assertNotNull(saved)
        val wcs = assertNotNull(session.index.store.entry(entry.id)?.placement?.wcs)
        // The saved WCS, evaluated at the image's centre pixel position, must give back the pose's
        // RA and Dec within 1e-6 degrees.
        val centre = assertNotNull(wcs.pixelToSky(wcs.width / 2.0 + 0.5, wcs.height / 2.0 + 0.5))
        assertEquals(pose.raDeg, centre.raDeg, 1e-6)
        assertEquals(pose.decDeg, centre.decDeg, 1e-6)
        // The stored placement keeps the "hand" source given to the model.
        assertEquals("hand", session.index.store.entry(entry.id)?.placement?.source)
    }
}
