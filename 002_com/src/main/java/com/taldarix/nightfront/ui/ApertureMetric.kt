package com.taldarix.nightfront.ui

/** Which per-aperture series the photometry charts draw. */
enum class ApertureMetric { EFFICIENCY, FWHM }
