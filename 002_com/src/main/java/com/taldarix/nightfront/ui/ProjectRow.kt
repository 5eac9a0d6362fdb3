package com.taldarix.nightfront.ui

import com.taldarix.nightfront.discovery.SmallBodyWindow

/** One displayed row of the comet and asteroid list, its cells already worded. */
data class ProjectRow(
    val window: SmallBodyWindow,
    val designation: String,
    val name: String,
    val label: String,
    val kind: String,
    val magnitude: String,
    val detail: String,
    val peakNight: String,
    val nights: String,
    val dates: String,
    val bestMonth: String,
    val perihelion: String,
    val alias: String?,
)
