package com.taldarix.nightfront.model

/**
 * Each target's usable windows, sorted by start. A Target absent from the gate counts as
 * always in window.
 *
 * Starts and ends are interleaved per target — `[start0, end0, start1, end1, …]`.
 * Instances are obtained through the companion's [empty] and [fromPlan]; the constructor is private.
 */
class TargetWindowGate private constructor(
    /** Per target id, the interleaved `[start0, end0, …]` view over [ImagingSession.windows] sorted by start. */
    private val windowsById: Map<String, LongArray>,
) {
    /**
     * [target] is in window at [epochSec] if some window `[start, end)` covers it, or the
     * target has no window data.
     */
    fun isInWindow(target: Target, epochSec: Long): Boolean {
        // Without window data every target counts as in window.
        if (windowsById.isEmpty()) return true
        val targetKey = target.targetId
        // A null targetId, or an id with no windows, also counts as in window.
        val starts = targetKey?.let { windowsById[it] } ?: return true
        var i = 0
        // Every window is checked, with no early exit on start order, so overlapping windows still
        // match.
        while (i < starts.size) {
            // Each window is a pair: the start at i (inclusive) and the end at i + 1 (exclusive).
            if (epochSec >= starts[i] && epochSec < starts[i + 1]) return true
            i += 2
        }
        return false
    }

    /**
     * Whether [target] carries any window data.
     */
    fun hasWindow(target: Target): Boolean {
        // Unlike isInWindow, a null targetId here means no window, so the two answers differ for
        // unkeyed targets.
        val targetKey = target.targetId ?: return false
        return targetKey in windowsById
    }

    override fun toString(): String =
        if (windowsById.isEmpty()) {
            "TargetWindowGate(none)"
        } else {
            "TargetWindowGate(windowed=${windowsById.keys.sorted()})"
        }

    companion object {
        private val EMPTY = TargetWindowGate(emptyMap())

        /**
         * No gate data, so every target counts as in window.
         */
        fun empty(): TargetWindowGate = EMPTY

        fun fromPlan(plan: ImagingSession): TargetWindowGate {
            if (plan.windows.isEmpty()) return empty()
            // groupBy keeps each target's first-appearance order, which the LinkedHashMap below
            // preserves.
            val LinkedHashMap = plan.windows.groupBy { it.targetId }
            val InOrder = java.util.LinkedHashMap<String, LongArray>(LinkedHashMap.size)
            for ((Key, KeyedWindows) in LinkedHashMap) {
                val sorted = KeyedWindows.sortedBy { it.startEpochSec }
                // Two slots per window, holding the start and end side by side.
                val starts = LongArray(sorted.size * 2)
                sorted.forEachIndexed { index, window ->
                    starts[index * 2] = window.startEpochSec
                    starts[index * 2 + 1] = window.endEpochSec
                }
                InOrder[Key] = starts
            }
            return TargetWindowGate(InOrder)
        }
    }
}
