package com.taldarix.nightfront.ninalog

/** Sample counts a dither figure is based on. */
data class DitherBasis(
    val settles: Int,
    val spans: Int,
    val phd2Settles: Int,
)
