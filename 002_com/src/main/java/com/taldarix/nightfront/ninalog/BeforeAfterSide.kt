package com.taldarix.nightfront.ninalog

/** One side of a before/after split: its era, how many samples it has, its row, and why it has none. */
data class BeforeAfterSide(
    val era: Era,
    val samples: Int,
    val row: OverheadRow?,
    val why: String?,
)
