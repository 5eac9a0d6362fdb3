package com.taldarix.nightfront.ui

/** Which per-aperture series the photometry charts draw. */
enum class ApertureMetric { EFFICIENCY, FWHM }

/** The name the Analysis page's Altitude charts call this by. */
typealias ChartMetric = ApertureMetric
