package com.taldarix.nightfront.skymap

/**
 * A 2D similarity transform: rotation and uniform scale about the pivot ([cx], [cy]), then a
 * translation by ([tx], [ty]). A rotation+uniform-scale map is fully determined by its linear
 * block `[[a, −b], [b, a]]` and a translation, so `a = s·cosθ` and `b = s·sinθ` for scale `s`
 * and rotation `θ`.
 */
data class Similarity(
    val cx: Double, val cy: Double, val a: Double, val b: Double,
    val tx: Double, val ty: Double,
) {
    /**
     * Forward-map a point `(x, y)`: rotate by `θ` and uniformly scale about the pivot, then
     * translate. Points on the pivot move only by the translation.
     */
    fun transformPoint(x: Double, y: Double): DoubleArray {
        // Offsets are taken from the pivot, so the pivot maps to itself plus the translation.
        val px = x - cx
        val py = y - cy
        // With a = 1 and b = 0 this reduces to a plain shift by (tx, ty).
        return doubleArrayOf(
            cx + a * px - b * py + tx,
            cy + b * px + a * py + ty,
        )
    }

    /**
     * Re-express this transform about a new pivot [newCx], [newCy] WITHOUT changing the map: the
     * rotation/scale (`a`, `b`) are unchanged and the translation absorbs the pivot move so every
     * point lands exactly where it did before. The new translation is `t + (I − L)·(c − n)`, with
     * `L = [[a, −b], [b, a]]`, old pivot `c` and new pivot `n`.
     */
    fun recenter(newCx: Double, newCy: Double): Similarity {
        // Builds the translation from the pivot shift c − n. If a = 1 and b = 0, the translation
        // is unchanged because the pivot does not affect a pure shift.
        val unpivotX = cx - newCx
        val unpivotY = cy - newCy
        return Similarity(
            cx = newCx, cy = newCy, a = a, b = b,
            tx = tx + (1 - a) * unpivotX + b * unpivotY,
            ty = ty - b * unpivotX + (1 - a) * unpivotY,
        )
    }

    /**
     * Re-express this transform at a coarser resolution where each pixel covers `s = 2^level`
     * pixels: the pivot becomes `c_L = (c − (s−1)/2) / s` (a pixel `x` lands at level pixel
     * `(x − (s−1)/2)/s`), the rotation/scale is unchanged, and the translation becomes `t / s`.
     * Inverse: [upsample].
     */
    fun downsample(level: Int): Similarity {
        // Level 0 gives s = 1 and offset 0, which returns an identical transform. A negative level
        // is not meaningful for the shift.
        val s = (1 shl level).toDouble()
        // At level 1, s = 2 and offset = 0.5, so pixel 3 maps to (3 − 0.5) / 2 = 1.25, the centre
        // of the pair.
        val offset = (s - 1) / 2
        return Similarity(
            cx = (cx - offset) / s, cy = (cy - offset) / s,
            a = a, b = b,
            tx = tx / s, ty = ty / s,
        )
    }

    /** Inverse of [downsample]: lift a level-`level` transform back to full resolution. */
    fun upsample(level: Int): Similarity {
        // This reverses downsample exactly. At level 1, pivot 1.25 maps back to 1.25 · 2 + 0.5 =
        // 3.
        val s = (1 shl level).toDouble()
        val offset = (s - 1) / 2
        return Similarity(
            cx = cx * s + offset, cy = cy * s + offset,
            a = a, b = b,
            tx = tx * s, ty = ty * s,
        )
    }
}
