package com.taldarix.nightfront.ninalog

/**
 * A split into [moved] and [kept] entries, together with the [curve] it
 * belongs to.
 */
data class MoonSplit(
    val moved: List<String>,
    val kept: List<String>,
    val curve: MoonCurve,
)
