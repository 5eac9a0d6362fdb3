/*
 * Encodes a uniform 4×4 PNG, makes it the only tile of an order-2 HipsTexture under the pixel that
 * holds a direction, and checks sampling inside and outside that tile.
 */
package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HipsTextureTest {
    @Test
    fun `a direction samples the mean channel value of the tile that covers it`() {
        val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
        // Every pixel is R 30, G 60, B 90, so the mean channel value is 60.
        for (y in 0 until 4) for (x in 0 until 4) image.setRGB(x, y, (30 shl 16) or (60 shl 8) or 90)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        // 0.6² + 0.8² = 1, so this is a unit vector.
        val direction = doubleArrayOf(0.6, 0.0, 0.8)
        val pixel = HealpixGrid.vectorToPixel(2, direction)
        val texture = HipsTexture(2, mapOf(pixel to HipsTexture.decodeTile(png, 4)!!), 4)
        assertEquals(60f, texture.sample(direction[0], direction[1], direction[2]), 1e-3f)
        // The −z direction falls in a pixel with no tile, so the sample is NaN.
        assertTrue(texture.sample(0.0, 0.0, -1.0).isNaN())
        // Decoding the 4×4 image as an 8-pixel tile returns null.
        assertNull(HipsTexture.decodeTile(png, 8))
    }
}
