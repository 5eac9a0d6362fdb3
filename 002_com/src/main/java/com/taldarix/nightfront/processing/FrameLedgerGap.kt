package com.taldarix.nightfront.processing

/** A group and filter cell whose persisted verdict count differs from the number of verdicts emitted. */
data class FrameLedgerGap(
    val group: String,
    val filter: String?,
    val persisted: Int,
    val emitted: Int,
)
