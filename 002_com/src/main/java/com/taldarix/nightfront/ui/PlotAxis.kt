package com.taldarix.nightfront.ui

/** Quantity shown on a plot axis. */
enum class PlotAxis {
    TIME,
    ALTITUDE,
}
