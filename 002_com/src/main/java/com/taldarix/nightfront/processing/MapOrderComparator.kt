package com.taldarix.nightfront.processing

import java.util.Comparator

/**
 * Orders frames by their weight in [AbnormalFrames.medianWeight], highest first. A frame
 * without an entry there falls back to the triple's third value.
 */
internal class MapOrderComparator(private val abnormal: AbnormalFrames) :
    Comparator<Triple<*, *, *>> {
    /**
     * The cast throws ClassCastException if a frame has no map entry and its third value isn't a
     * Number.
     */
    private fun weight(frame: Triple<*, *, *>): Double =
        abnormal.medianWeight[frame.first] ?: (frame.third as Number).toDouble()

    /**
     * b is compared with a, so the highest weight comes first.
     */
    override fun compare(a: Triple<*, *, *>, b: Triple<*, *, *>): Int =
        weight(b).compareTo(weight(a))
}
