package com.taldarix.nightfront.skymap

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.sqrt

/** Picks the reduced level of a tile texture that its mesh needs at its size on screen. */
internal object ScaleFitter {
    /**
     * The level (each one halves the texture) at which a texel covers about [overscan] screen pixels: the square
     * root of the texture area over the screen area of the triangles that reach the [width] × [height] screen.
     * Below 1 (or no triangle on screen) the source texels are wanted.
     */
    fun fit(positions: FloatArray, texCoords: FloatArray, indices: ShortArray, width: Float, height: Float, overscan: Double): Int {
        var screen = 0.0
        var texture = 0.0
        for (t in indices.indices step 3) {
            val (a, b, c) = Triple(indices[t].toInt(), indices[t + 1].toInt(), indices[t + 2].toInt())
            val xs = floatArrayOf(positions[2 * a], positions[2 * b], positions[2 * c])
            val ys = floatArrayOf(positions[2 * a + 1], positions[2 * b + 1], positions[2 * c + 1])
            if (xs.max() < 0f || xs.min() > width || ys.max() < 0f || ys.min() > height) continue
            screen += area(positions, a, b, c)
            texture += area(texCoords, a, b, c)
        }
        if (screen <= 0.0 || texture <= 0.0) return 0
        return floor(log2(sqrt(texture / screen) / overscan)).toInt().coerceAtLeast(0)
    }

    private fun area(xy: FloatArray, a: Int, b: Int, c: Int): Double =
        abs((xy[2 * b] - xy[2 * a]).toDouble() * (xy[2 * c + 1] - xy[2 * a + 1]) -
            (xy[2 * c] - xy[2 * a]).toDouble() * (xy[2 * b + 1] - xy[2 * a + 1])) / 2.0
}
