/*
 * Groups planned, accepted and remaining filter time, all in whole seconds.
 */
package com.taldarix.nightfront.ui.screens

internal data class FilterHoursTotals(
    val plannedSeconds: Int,
    val acceptedSeconds: Int,
    val remainingSeconds: Int,
)
