package com.taldarix.nightfront.cache

/** A row of the mirror query: the stamp and header of one JSON mirror. */
data class MirrorSummary(
    val jsonSize: Long,
    val jsonMtimeNs: Long,
    val syncedUtc: Long,
    val headerJson: String,
)

/** A row of the measurement table of one rig. */
data class MeasurementRow(
    val measurer: String,
    val entryKey: String,
    val payloadJson: String,
    val ord: Long,
)
