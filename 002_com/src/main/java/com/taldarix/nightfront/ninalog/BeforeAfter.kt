package com.taldarix.nightfront.ninalog

/** The settings and the nights compared before and after a change point. */
data class BeforeAfter(
    val changePoint: ChangePoint,
    val settings: List<SettingBeforeAfter>,
    val nights: NightsBeforeAfter,
)
