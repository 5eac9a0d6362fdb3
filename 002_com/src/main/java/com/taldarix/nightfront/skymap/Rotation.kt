package com.taldarix.nightfront.skymap

object Rotation {
    /**
     * Row i holds the weights of input axis i in each of the three outputs.
     */
    private val MATRIX = arrayOf(
        doubleArrayOf(-0.0548755604162154, -0.8734370902348850, -0.4838350155487132),
        doubleArrayOf(+0.4941094278755837, -0.4448296299600112, +0.746982244497219),
        doubleArrayOf(-0.8676661490190047, -0.1980763734312015, +0.4559837761750669),
    )

    /** Multiply (x, y, z) by the transpose of [MATRIX], writing the result to [out] at [offset]. */
    fun rotateInto(x: Double, y: Double, z: Double, out: DoubleArray, offset: Int) {
        // [out] needs at least offset + 3 elements. Each output reads a column of MATRIX, not a
        // row.
        out[offset] = MATRIX[0][0] * x + MATRIX[1][0] * y + MATRIX[2][0] * z
        out[offset + 1] = MATRIX[0][1] * x + MATRIX[1][1] * y + MATRIX[2][1] * z
        out[offset + 2] = MATRIX[0][2] * x + MATRIX[1][2] * y + MATRIX[2][2] * z
    }

    /** Rotate the vector [v] as [rotateInto] does, returning a fresh DoubleArray of size 3. */
    fun rotate(v: DoubleArray): DoubleArray = DoubleArray(3).also { rotateInto(v[0], v[1], v[2], it, 0) }
}
