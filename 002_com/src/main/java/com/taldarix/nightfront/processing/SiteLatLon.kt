package com.taldarix.nightfront.processing

/** Observer site, in decimal degrees. */
data class SiteLatLon(val latitudeDeg: Double, val longitudeDeg: Double)
