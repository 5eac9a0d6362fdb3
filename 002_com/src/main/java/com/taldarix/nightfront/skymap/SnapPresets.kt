/*
 * Turns a grayscale image into a band-passed feature image for star matching. The count picks one
 * of two presets. Median and spread come from a NaN-free subsample. A row-parallel asinh stretch
 * follows, then an optional opening, then the difference of two Gaussian blurs.
 */
package com.taldarix.nightfront.skymap

import kotlin.math.asinh

/**
 * Fixed feature presets. The dog1-8 preset is used when the count is at least 300,
 * otherwise open4-dog2-16.
 */
internal object SnapPresets {
    private val dogPreset = SnapFeature("dog1-8", openRadiusPx = 0, sigma1Px = 1.0, sigma2Px = 8.0)
    private val openDogPreset = SnapFeature("open4-dog2-16", openRadiusPx = 4, sigma1Px = 2.0, sigma2Px = 16.0)

    fun presetFor(count: Int): SnapFeature = if (count >= 300) dogPreset else openDogPreset

    /**
     * Asinh-stretch + opening + DoG band-pass.
     */
    fun bandPass(image: SnapImage, feature: SnapFeature): SnapImage {
        val background = ImageFilters.subsampleValid(image.pixels)
        val medianValue = ImageFilters.median(background)
        val deviations = FloatArray(background.size)
        for (i in background.indices) deviations[i] = kotlin.math.abs(background[i] - medianValue).toFloat()
        // The MAD floor of 1e-6 avoids dividing by zero when most sampled pixels equal the median.
        val scale = ImageFilters.median(deviations).coerceAtLeast(1e-6)

        // Parallel elementwise stretch (row bands are independent); bytes are
        // identical to a serial pass.
        var stretched = SnapImage(image.width, image.height)
        ImageFilters.forEachParallel(image.height) { y ->
            stretchRow(image, stretched, medianValue, scale, y)
        }

        // Min then max is an opening, which removes bright structures smaller than the window (9
        // px wide for radius 4).
        if (feature.openRadiusPx > 0) {
            stretched = ImageFilters.slidingExtremum(
                ImageFilters.slidingExtremum(stretched, feature.openRadiusPx, false),
                feature.openRadiusPx,
                true,
            )
        }
        val smooth1 = ImageFilters.gaussianBlur(stretched, feature.sigma1Px)
        val smooth2 = ImageFilters.gaussianBlur(stretched, feature.sigma2Px)
        val out = SnapImage(image.width, image.height)
        // Narrow blur minus wide blur keeps detail between the two sigma scales and drives flat
        // background toward zero.
        for (i in out.pixels.indices) out.pixels[i] = smooth1.pixels[i] - smooth2.pixels[i]
        return out
    }

    /** One row's asinh(MAD-σ) stretch into [out]; write-disjoint per row. */
    private fun stretchRow(image: SnapImage, out: SnapImage, medianValue: Double, scale: Double, y: Int) {
        for (x in 0 until image.width) {
            val v = image.pixels[y * image.width + x]
            // NaN becomes 0, the same value the median gets, so it cannot poison the blurs.
            out.pixels[y * image.width + x] = if (v.isNaN()) {
                0f
            } else {
                // With 1.4826·MAD as σ, a pixel at median+3σ maps to asinh(1) ≈ 0.88.
                asinh((v - medianValue) / (1.4826 * scale) / 3.0).toFloat()
            }
        }
    }
}
