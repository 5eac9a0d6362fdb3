/*
 * Orders ResolvedMaster values by header dateObs and treats a missing timestamp as Instant.MIN.
 * Any other element type fails the cast and throws ClassCastException.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ResolvedMaster
import java.time.Instant

class ByTimestampComparator<T> : Comparator<Any?> {

    // Newest first; entries without a timestamp sort last.
    override fun compare(o1: Any?, o2: Any?): Int {
        // Reading o2 into t1 reverses the natural Instant order, so the later date sorts first.
        val t1 = (o2 as ResolvedMaster).header.dateObs ?: Instant.MIN
        val t2 = (o1 as ResolvedMaster).header.dateObs ?: Instant.MIN
        return t1.compareTo(t2)
    }

}
