package com.taldarix.nightfront.discovery

/**
 * The host's brightness to match: its V magnitude and B−V colour, and the catalog star they came
 * from ([matched] is null when V came from the caller's fallback instead of the catalog).
 */
data class HostPhotometry(val vMag: Double, val bMinusV: Double?, val matched: CatalogStar?)
