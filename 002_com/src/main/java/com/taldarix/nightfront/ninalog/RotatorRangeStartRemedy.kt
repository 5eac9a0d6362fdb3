/*
 * Holds the outcome of a rotator range-start analysis: offset, inferred and acceptable start
 * intervals, best starts with their clearance, and notes, with no logic.
 */
package com.taldarix.nightfront.ninalog

data class RotatorRangeStartRemedy(
    val mechanicalOffsetDeg: Double?,
    val offsetSamples: Int,
    val inferredCurrentStarts: List<StartInterval>,
    val targets: List<RangeTarget>,
    val minClearanceDeg: Double,
    val acceptableStarts: List<StartInterval>,
    val bestStartsDeg: List<Int>,
    /** Null when no best clearance was determined. */
    val bestClearanceDeg: Double?,
    val notes: List<String>
)
