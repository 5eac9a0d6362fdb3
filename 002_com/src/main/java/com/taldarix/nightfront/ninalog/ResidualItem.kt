package com.taldarix.nightfront.ninalog

/** One labelled slice of the residual. */
data class ResidualItem(
    val label: String,
    val kind: ResidualKind,
    val minutes: Double,
    /** The delay kind this slice is modelled by, if any. */
    val modelledBy: OverheadDelayKind? = null,
)
