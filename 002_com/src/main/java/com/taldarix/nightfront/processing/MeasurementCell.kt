package com.taldarix.nightfront.processing

/** One measured-frame cell: the metric, its formatted value, an optional zone, a sentinel flag and an optional note. */
data class MeasurementCell(
    val measure: Metric,
    val value: String,
    val z: String?,
    val sentinel: Boolean,
    val note: String? = null,
)
