/*
 * Renders a survey from its all-sky image alone and checks that the picture appears. A red JPEG is
 * stored in an ImageCache under the survey's all-sky key. LayoutBuilder turns the view and survey
 * into layers. ImageryRenderer then draws those layers onto a Skia raster surface, and the test
 * reads back the centre pixel.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.skymap.HipsSurvey
import com.taldarix.nightfront.skymap.HipsTexKey
import com.taldarix.nightfront.skymap.LayoutBuilder
import com.taldarix.nightfront.skymap.TileCache
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Surface
import kotlin.test.Test
import kotlin.test.assertTrue

class ImageryRendererTest {
    @Test
    fun `a survey's all-sky image is drawn as textured tiles where its own tiles are missing`() {
        val survey = HipsSurvey("url:http://127.0.0.1/hips", "Test", "url", listOf("http://127.0.0.1/hips"), null, "equatorial", 3, 3, 64, "jpeg", 1.0, "Test",
            group = "added")
        // The image is filled solid red, so any textured tile that reaches the centre pixel must
        // read as red.
        val allsky = BufferedImage(27 * 64, 29 * 64, BufferedImage.TYPE_INT_RGB)
        allsky.createGraphics().apply { color = Color.RED; fillRect(0, 0, allsky.width, allsky.height); dispose() }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(allsky, "jpg", it) }.toByteArray()
        val cache = ImageCache(64L shl 20) { null }
        cache.putHips(HipsTexKey.forSurvey(survey.id), bytes)

        val view = SkyView.create(83.0, -5.0, 60.0, 200.0, 150.0)
        // The first callback reports an image's width from the cache, so the all-sky entry is
        // known by its size; the other two callbacks always answer false and null.
        val layers = LayoutBuilder.buildLayout(view, listOf(survey), { cache.getHips(it)?.width }, { false }, { null })
        val surface = Surface.makeRasterN32Premul(200, 150)
        // A positive return value is required, so the draw call must report that it produced
        // something.
        assertTrue(ImageryRenderer.drawImagery(surface.canvas, view, layers, TileCache(), cache::getHips) > 0)
        val pixel = Bitmap.makeFromImage(surface.makeImageSnapshot()).getColor(100, 75)
        // The Skia colour is ARGB, so bits 16–23 are red and bits 8–15 are green; the loose bounds
        // allow for JPEG compression shifting pure red.
        assertTrue((pixel shr 16 and 0xFF) > 200 && (pixel shr 8 and 0xFF) < 60)
    }
}
