package com.taldarix.nightfront.skymap

/**
 * Debounce helper: records the latest value and reports whether it has stayed
 * unchanged for [settleMs].
 */
class Settler(
    val settleMs: Long,
) {
    private var lastValue: Any? = null

    // Far in the past, so the initial state counts as settled without overflowing.
    private var lastChangeMs: Long = Long.MIN_VALUE / 2

    /** Record [value] observed at [atMs]; true iff it differs from the previous. */
    @Synchronized
    fun recordValue(
        value: Any,
        atMs: Long,
    ): Boolean {
        // Compared with equals, so a repeated value keeps the old change time and never restarts
        // the wait.
        if (value == lastValue) return false
        lastValue = value
        lastChangeMs = atMs
        return true
    }

    /**
     * A nowMs earlier than the last change gives a negative gap, which is never settled.
     */
    @Synchronized
    fun isSettled(nowMs: Long): Boolean = nowMs - lastChangeMs >= settleMs
}
