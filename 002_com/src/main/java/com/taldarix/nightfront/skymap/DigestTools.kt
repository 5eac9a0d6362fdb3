package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

/** Image-copy and file-digest helpers of the gallery. */
object DigestTools {
    /** The gallery copy's size for a [width] x [height] original: its long side at most 8000. */
    fun fitSize(width: Int, height: Int): Pair<Int, Int> = Sha256Digests.fit(width, height, COPY_LONG_SIDE)

    /** [image] reduced by area averaging to [width] x [height]; returned as is at its own size. */
    fun resize(image: BufferedImage, width: Int, height: Int): BufferedImage {
        if (image.width == width && image.height == height) return image
        val out = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val downsampler = AreaDownsampler(image.width, image.height, width, height) { row, rgb ->
            for (x in 0 until width) {
                out.setRGB(x, row, (rgb[x * 3] shl 16) or (rgb[x * 3 + 1] shl 8) or rgb[x * 3 + 2])
            }
        }
        val line = IntArray(image.width)
        val rgb = IntArray(image.width * 3)
        for (y in 0 until image.height) {
            image.getRGB(0, y, image.width, 1, line, 0, image.width)
            for (x in line.indices) {
                rgb[x * 3] = line[x] shr 16 and 0xff
                rgb[x * 3 + 1] = line[x] shr 8 and 0xff
                rgb[x * 3 + 2] = line[x] and 0xff
            }
            downsampler.feedRow(rgb)
        }
        return out
    }

    /** The thumbnail of [image]: its long side at most 320 pixels. */
    fun thumbnail(image: BufferedImage): BufferedImage {
        val (width, height) = Sha256Digests.fit(image.width, image.height, THUMBNAIL_LONG_SIDE)
        return resize(image, width, height)
    }

    /** Writes [image] as a JPEG at [path], creating its folder. */
    fun writeJpeg(image: BufferedImage, path: Path) {
        Files.createDirectories(path.toAbsolutePath().parent)
        val rgb = if (image.type == BufferedImage.TYPE_INT_RGB) image
        else BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB).also {
            it.createGraphics().apply { drawImage(image, 0, 0, null); dispose() }
        }
        check(ImageIO.write(rgb, "jpg", path.toFile())) { "no JPEG writer" }
    }

    /** Writes a thumbnail as a JPEG at [path]. */
    fun writeThumbnail(image: BufferedImage, path: Path) = writeJpeg(image, path)

    /** The lowercase hex SHA-256 of the file at [path]. */
    fun sha256(path: Path): String = OriginalStore.sha256Of(path)

    /** The pixel size of the image at [path], or null when it can't be read. */
    fun imageSize(path: Path): Pair<Int, Int>? = ImageFileLoader(path).size()

    private const val COPY_LONG_SIDE = 8000
    private const val THUMBNAIL_LONG_SIDE = 320
}
