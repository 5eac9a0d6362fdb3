package com.taldarix.nightfront.ninalog

/**
 * A user-managed altitude-chart site (lat/lon in degrees) with an optional source [id].
 */
data class AltitudeSite(val id: String?, val name: String, val latDeg: Double, val lonDeg: Double)
