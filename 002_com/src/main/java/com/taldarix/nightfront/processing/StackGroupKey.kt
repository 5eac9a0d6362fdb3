package com.taldarix.nightfront.processing

/** The key frames are grouped by; target or binning may be null. **/
data class StackGroupKey(
    val target: String?,
    val binning: String?,
)
