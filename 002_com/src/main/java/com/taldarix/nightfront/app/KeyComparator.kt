package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.TargetWindow

/** Orders [TargetWindow]s by their target id. */
class KeyComparator : Comparator<TargetWindow> {
    /**
     * Windows with equal target ids tie here; ThenByComparator breaks such ties.
     */
    override fun compare(a: TargetWindow, b: TargetWindow): Int = compareValues(a.targetId, b.targetId)
}
