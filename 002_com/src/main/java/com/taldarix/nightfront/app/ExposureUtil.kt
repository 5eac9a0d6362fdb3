package com.taldarix.nightfront.app

import java.util.UUID

fun randomId(): String = UUID.randomUUID().toString()

// Keeps the expected total only if it divides back to the same factor; otherwise the clamped product.
fun clampProduct(expected: Int?, factor: Int, multiplier: Int): Int {
    val safeMultiplier = multiplier.coerceAtLeast(1)
    val safeFactor = factor.coerceAtLeast(0)
    // Multiplying as Long keeps Int overflow from wrapping before the clamp.
    val product = (safeFactor.toLong() * safeMultiplier.toLong())
        .coerceAtMost(Int.MAX_VALUE.toLong())
        .coerceAtLeast(0L)
        .toInt()
    if (expected == null) return product

    val safeExpected = expected.coerceAtLeast(0)
    // Division truncates: with multiplier 3 and factor 4, expected 12 to 14 is kept, but 15 gives
    // 5, so 12 is returned.
    val derivedFactor = safeExpected / safeMultiplier
    return if (derivedFactor == safeFactor) safeExpected else product
}
