package com.taldarix.nightfront.ui.screens

/** Planned, accepted and remaining exposure time of a filter, in seconds. */
internal data class FilterHoursTotals(
    val plannedSeconds: Int,
    val acceptedSeconds: Int,
    val remainingSeconds: Int,
)
