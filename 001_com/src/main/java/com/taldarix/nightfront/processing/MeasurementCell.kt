package com.taldarix.nightfront.processing

/**
 * One rendered measurement cell.
 *
 * @property measure the measure this cell was computed for.
 * @property value the cell's value as a string.
 * @property z an optional additional value for the cell; null when absent.
 * @property sentinel true when the value is the measure's sentinel.
 * @property note an optional annotation scoped to THIS cell; null when absent.
 */
data class MeasurementCell(
    val measure: FrameMeasure,
    val value: String,
    val z: String?,
    val sentinel: Boolean,
    val note: String? = null,
)
