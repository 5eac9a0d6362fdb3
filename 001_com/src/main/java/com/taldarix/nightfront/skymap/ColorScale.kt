package com.taldarix.nightfront.skymap

/**
 * Small value-scaling helpers for turning pixel samples into 8-bit channels.
 */
object ColorScale {
    /** Scales a 16-bit channel value (clamped to 0..65535) down to 0..255. */
    fun scale16To8(value: Int): Int = value.coerceIn(0, 65535) / 257

    /** Like [scale16To8], but for a signed 16-bit value (-32768..32767). */
    fun scaleSigned16To8(value: Int): Int = scale16To8(value + 32768)

    /** Turns a 0..1 value (clamped) into one 0..255 channel by truncation.
     * NaN maps to 0. */
    fun toByteChannel(value: Double): Int {
        if (value.isNaN()) return 0
        val clamped = value.coerceIn(0.0, 1.0)
        // This truncates rather than rounds. 0.999 gives 254, and only exactly 1.0 reaches 255.
        return (clamped * 255.0).toInt()
    }

    /** Float overload of [toByteChannel]. */
    fun toByteChannel(value: Float): Int = toByteChannel(value.toDouble())
}
