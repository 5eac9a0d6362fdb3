/*
 * Orders frame headers by dateObs through the given comparator, which decides where headers
 * without an instant fall.
 */
package com.taldarix.nightfront.processing

import java.time.Instant

internal class InstantKeyComparator<T>(
    private val comparator: Comparator<Instant?>,
    ) : Comparator<FrameHeader> {
    public override fun compare(a: FrameHeader, b: FrameHeader): Int {
        return comparator.compare(a.dateObs, b.dateObs)
    }
}
