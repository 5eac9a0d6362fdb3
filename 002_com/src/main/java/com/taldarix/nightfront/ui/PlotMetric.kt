package com.taldarix.nightfront.ui

/** What the pane plots. */
enum class PlotMetric { FWHM, ECCENTRICITY }
