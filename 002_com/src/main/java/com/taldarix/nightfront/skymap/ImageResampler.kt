/*
 * Builds new rasters of imageWidth by imageHeight by mapping each output pixel through a
 * similarity about (cx, cy) into the first layer's pixel grid. Each layer is then blended from the
 * four surrounding source pixels with the same weights. The caller's valid array, indexed
 * row-major like the outputs, records per pixel whether the sample was accepted, and rejected
 * pixels are left as created. Rows run through ImageFilters.forEachParallel, and each row writes
 * only its own indices.
 */
package com.taldarix.nightfront.skymap

import kotlin.math.floor

/**
 * Warps aligned image layers onto a grid by the solved transform, bilinearly. Samples that fall
 * off the source image are marked invalid.
 */
internal object ImageResampler {

    fun resample(
        layers: List<SnapImage>,
        imageWidth: Int,
        imageHeight: Int,
        transform: Similarity,
        valid: BooleanArray,
        margin: Double = 0.0,
    ): List<SnapImage> {
        // Source size is read from the first layer only, so every layer must share it; an empty
        // list throws here.
        val sourceWidth = layers[0].width
        val sourceHeight = layers[0].height
        val rasters = layers.map { SnapImage(imageWidth, imageHeight) }
        ImageFilters.forEachParallel(imageHeight) { row ->
            for (column in 0 until imageWidth) {
                val index = row * imageWidth + column

                val p = column - transform.cx
                val q = row - transform.cy

                // Rotation-scale matrix (a, -b; b, a) applied about (cx, cy), then shifted by (tx,
                // ty); e.g. a = 1, b = 0, tx = 2.5 makes output column 10 sample source x 12.5.
                val sampleX = transform.cx + transform.a * p - transform.b * q + transform.tx
                val sampleY = transform.cy + transform.b * p + transform.a * q + transform.ty

                val i0 = floor(sampleX).toInt()
                val j0 = floor(sampleY).toInt()

                // All four neighbours i0..i0+1, j0..j0+1 must lie inside the source, and the point
                // must also stay at least margin away from every edge.
                if (i0 >= 0 && j0 >= 0 && i0 + 1 <= sourceWidth - 1 && j0 + 1 <= sourceHeight - 1 &&
                    !(sampleX < margin) && !(sampleY < margin) &&
                    !(sampleX > sourceWidth - 1 - margin) && !(sampleY > sourceHeight - 1 - margin)
                ) {
                    valid[index] = true
                    val fx = (sampleX - i0).toFloat()
                    val fy = (sampleY - j0).toFloat()
                    val source = j0 * sourceWidth + i0
                    // bilinear interpolation of every layer at the same sample point
                    for (layer in layers.indices) {
                        val pixels = layers[layer].pixels
                        rasters[layer].pixels[index] =
                            (pixels[source] * (1 - fx) + pixels[source + 1] * fx) * (1 - fy) +
                                (pixels[source + sourceWidth] * (1 - fx) + pixels[source + sourceWidth + 1] * fx) * fy
                    }
                } else {
                    valid[index] = false
                }
            }
        }
        return rasters
    }
}
