package com.taldarix.nightfront.skymap

import kotlin.math.max
import kotlin.math.roundToInt

/** Size and digest helpers for image copies. */
object Sha256Digests {
    /**
     * The size of a [width] x [height] image scaled so that its longest side is at most
     * [longestSide], keeping the aspect; never enlarged, and each side at least 1.
     */
    fun fit(width: Int, height: Int, longestSide: Int): Pair<Int, Int> {
        val longest = max(width, height)
        if (longest <= longestSide) return width to height
        val scale = longestSide.toDouble() / longest
        return max(1, (width * scale).roundToInt()) to max(1, (height * scale).roundToInt())
    }
}
