package com.taldarix.nightfront.app

import java.util.Locale

/** A place on Earth: latitude and longitude in degrees, and the elevation when known. */
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
    val elevationMeters: Double? = null,
) {
    /** "lat, lon" with four decimals. */
    fun toCoordinateString(): String = String.format(Locale.ROOT, "%.4f, %.4f", latitude, longitude)

    companion object {
        /**
         * Reads "lat, lon" or "lat, lon, elevation"; null for any other text or a latitude or
         * longitude out of range.
         */
        fun parse(text: String): GeoPoint? {
            val parts = text.split(',').map { it.trim().toDoubleOrNull() ?: return null }
            if (parts.size !in 2..3) return null
            val (lat, lon) = parts
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
            return GeoPoint(lat, lon, parts.getOrNull(2))
        }
    }
}
