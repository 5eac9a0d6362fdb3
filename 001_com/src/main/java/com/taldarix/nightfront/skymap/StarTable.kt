package com.taldarix.nightfront.skymap

/**
 * The stars of one Gaia cone.
 */
class StarTable(
    /** Unit vectors on the celestial sphere, x/y/z interleaved (`size == 3 * starCount`). */
    val xyz: DoubleArray,
    /** G magnitudes, one per star. */
    private val gmag: FloatArray,
) {
    /**
     * Counted from the magnitudes; `xyz` holds three entries per star.
     */
    val starCount: Int get() = gmag.size
}
