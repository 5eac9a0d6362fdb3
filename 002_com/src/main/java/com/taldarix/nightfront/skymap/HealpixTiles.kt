package com.taldarix.nightfront.skymap

/**
 * Tile pyramids over the HEALPix grid: which order covers a scale, the pixels a view needs, and rendering a
 * field to a view-sized raster.
 */
internal object HealpixTiles {
    /**
     * The lowest order, starting at min(3, [maxLevel]), whose pixel size is at most half the given scale, capped at
     * [maxLevel].
     */
    fun levelForScale(maxLevel: Int, imageSize: Int, scaleArcsec: Double): Int {
        // When maxLevel is below 3, this returns maxLevel without checking the scale.
        var order = minOf(3, maxLevel)
        // Stops at the first order whose pixel is at most half the scale. For example, a scale of
        // 2 arcsec needs pixels of 1 arcsec or less.
        while (order < maxLevel &&
            pixelSizeArcsec(order, imageSize) > scaleArcsec / 2
        ) {
            order++
        }
        return order
    }

    /**
     * Tile size in degrees, times 3600 for arcsec, spread over imageSize pixels across a tile.
     */
    fun pixelSizeArcsec(level: Int, imageSize: Int): Double =
        Math.toDegrees(HealpixGrid.pixelSize(level)) * 3600.0 / imageSize

    /** The pixels at [maxDepth] whose discs intersect the view ([center], [radius] in radians), sorted. */
    fun pixelsCovering(maxDepth: Int, center: DoubleArray, radius: Double): LongArray {
        val result = ArrayList<Long>()
        // HEALPix has 12 base pixels at depth 0.
        for (base in 0L until 12L) {
            collectPixels(center, radius, maxDepth, result, 0, base)
        }
        return result.sorted().toLongArray()
    }

    /**
     * Renders the field values to a [wcs]-sized raster, each pixel the mean of four sub-pixel samples (NaN samples
     * are skipped; NaN if all are). Rows are filled through [ImageOps].
     */
    fun renderImage(field: FloatFunction3, wcs: TanWcs): SnapImage {
        val width = wcs.width
        val height = wcs.height
        val out = SnapImage(width, height)
        val raCenter = Math.toRadians(wcs.crval1)
        val decCenter = Math.toRadians(wcs.crval2)
        val center = doubleArrayOf(
            Math.cos(decCenter) * Math.cos(raCenter),
            Math.cos(decCenter) * Math.sin(raCenter),
            Math.sin(decCenter),
        )
        // East and north are unit vectors spanning the tangent plane at the reference point.
        val east = doubleArrayOf(-Math.sin(raCenter), Math.cos(raCenter), 0.0)
        val north = doubleArrayOf(
            -Math.sin(decCenter) * Math.cos(raCenter),
            -Math.sin(decCenter) * Math.sin(raCenter),
            Math.cos(decCenter),
        )
        // Each row writes only its own slice of out.pixels.
        ImageFilters.forEachParallel(height) { y -> fillRow(width, wcs, center, east, north, field, out, y) }
        return out
    }

    private fun collectPixels(
        center: DoubleArray,
        radius: Double,
        maxDepth: Int,
        result: ArrayList<Long>,
        ancestorDepth: Int,
        ancestorPixel: Long,
    ) {
        val pixelCenter = HealpixGrid.pixelToVector(ancestorDepth, ancestorPixel, 0.5, 0.5)
        // If the centres are farther apart than the view radius plus the pixel's bounding disc,
        // neither the pixel nor its children can reach the view. Kept pixels may only touch
        // through their disc.
        if (HealpixGrid.angularDistance(center, pixelCenter) >
            radius + HealpixGrid.pixelAngularSize(ancestorDepth, ancestorPixel)
        ) {
            return
        }
        if (ancestorDepth == maxDepth) {
            result += ancestorPixel
            return
        }
        for (child in 0 until 4) {
            // In nested numbering, the children of pixel p are 4p to 4p+3.
            collectPixels(center, radius, maxDepth, result, ancestorDepth + 1, ancestorPixel * 4 + child)
        }
    }

    private fun fillRow(
        width: Int,
        wcs: TanWcs,
        center: DoubleArray,
        east: DoubleArray,
        north: DoubleArray,
        field: FloatFunction3,
        out: SnapImage,
        y: Int,
    ) {
        for (x in 0 until width) {
            var sum = 0f
            var count = 0
            for (sy in 0 until 2) {
                for (sx in 0 until 2) {
                    // Samples sit at x+0.75 and x+1.25, which is ±0.25 around the pixel centre
                    // x+1, because crpix is 1-based as in FITS.
                    val px = x + 0.75 + 0.5 * sx - wcs.crpix1
                    val py = y + 0.75 + 0.5 * sy - wcs.crpix2
                    val xi = Math.toRadians(wcs.cd11 * px + wcs.cd12 * py)
                    val eta = Math.toRadians(wcs.cd21 * px + wcs.cd22 * py)
                    val vx = center[0] + xi * east[0] + eta * north[0]
                    val vy = center[1] + xi * east[1] + eta * north[1]
                    val vz = center[2] + xi * east[2] + eta * north[2]
                    // Normalizing puts the tangent-plane point back on the unit sphere.
                    val magnitude = Math.sqrt(vx * vx + vy * vy + vz * vz)
                    val value = field.evaluate(vx / magnitude, vy / magnitude, vz / magnitude)
                    if (!value.isNaN()) {
                        sum += value
                        count++
                    }
                }
            }
            out.pixels[y * width + x] = if (count == 0) Float.NaN else sum / count
        }
    }
}
