package com.taldarix.nightfront.processing

import kotlin.math.abs
import kotlin.math.round

/** @param sizeRatio size ratio to [other]; may be null. */
data class SameBuild(val other: ResolvedMaster, val sizeRatio: Double?) {
    /** [sizeRatio] as 2 or 3 when it lies within 0.05 of that whole number, else null. */
    val integralSizeRatio: Int?
        get() {
            val ratio = sizeRatio ?: return null
            val rounded = round(ratio).toInt()
            // Example: 2.96 gives 3, 2.5 gives null (0.5 off), and 1.0 gives null (outside 2..3).
            return rounded.takeIf { it in 2..3 && abs(ratio - rounded) <= 0.05 }
        }

    companion object
}
