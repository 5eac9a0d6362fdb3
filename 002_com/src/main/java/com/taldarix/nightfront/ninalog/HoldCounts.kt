package com.taldarix.nightfront.ninalog

/** Counts of [held] and [unknown] guiding holds. */
data class HoldCounts(val held: Int, val unknown: Int) {
    companion object {
        /**
         * Zero held and zero unknown, the value when no holds were counted.
         */
        val EMPTY = HoldCounts(0, 0)
    }
}
