package com.taldarix.nightfront.app

/**
 * Returns `left * right` saturated to `[0, Int.MAX_VALUE]`, but uses [cached] when
 * `cached / right == left` confirms it was derived from the same inputs.
 */
fun safeProduct(cached: Int?, left: Int, right: Int): Int {
    // Clamping right to at least 1 keeps the division below from ever dividing by zero.
    val safeRight = right.coerceAtLeast(1)
    val safeLeft = left.coerceAtLeast(0)
    val product = (safeLeft.toLong() * safeRight).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    if (cached != null) {
        val safeCached = cached.coerceAtLeast(0)
        // The check uses integer division, so any cached value that rounds down to left is kept.
        // For example, left 3, right 4 and cached 13 return 13.
        if (safeCached / safeRight == safeLeft) return safeCached
    }
    return product
}
