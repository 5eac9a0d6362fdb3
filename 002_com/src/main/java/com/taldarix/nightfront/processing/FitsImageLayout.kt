package com.taldarix.nightfront.processing

import kotlin.math.abs

/**
 * Geometry and scaling of one 2-D FITS image, as read from its primary
 * HDU's header.
 *
 * Scaling convention: the physical value of a stored pixel is
 * `bzero + bscale * raw`. The reader (see [FitsLayoutReader]) only admits
 * `bscale = 1`; `bzero` may be any number.
 *
 * @param bitpix raw storage type as given by `BITPIX`; the reader admits
 *   only `16` (16-bit integer) and `-32` (32-bit IEEE float).
 * @param dataOffsetBytes byte offset of the image data from the start of
 *   the file.
 * @param cfaPattern the Bayer pattern from the header, trimmed and
 *   upper-cased (e.g. `"RGGB"`, `"BGGR"`), or `null` when the header
 *   declared no Bayer pattern (a mono sensor, or a file that simply
 *   omits it).
 */
internal data class FitsImageLayout(
    val width: Int,
    val height: Int,
    val bitpix: Int,
    val bzero: Double,
    val bscale: Double,
    val dataOffsetBytes: Long,
    val cfaPattern: String?,
) {
    /**
     * BITPIX 16 gives 2 bytes and -32 gives 4. The sign of BITPIX only marks floating point.
     */
    val bytesPerPixel: Int get() = abs(bitpix) / 8

    /**
     * Computed in Long so large frames cannot overflow Int: 50000 × 50000 is 2.5e9.
     */
    val pixelCount: Long get() = width.toLong() * height.toLong()

    /**
     * For example, 6000 × 4000 at BITPIX 16 is 48,000,000 bytes.
     */
    val dataByteSize: Long get() = pixelCount * bytesPerPixel

    /** Applies `bzero + bscale * raw`. */
    fun applyScaling(rawValue: Double): Double = bzero + bscale * rawValue
}
