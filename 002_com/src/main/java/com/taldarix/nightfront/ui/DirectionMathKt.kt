package com.taldarix.nightfront.ui

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Circular mean of the azimuths (in 0..360 degrees) paired with the plain mean of the altitudes. */
fun averageDirection(bookings: List<BookingForm>): Pair<Double, Double> {
    // Summing sines and cosines keeps 350 and 10 degrees averaging to 0, where a plain mean gives
    // 180.
    val azimuth: Double =
        atan2(
            bookings.sumOf { sin(Math.toRadians(it.booking.raDeg)) },
            bookings.sumOf { cos(Math.toRadians(it.booking.raDeg)) }
        ).let { (Math.toDegrees(it) % 360.0 + 360.0) % 360.0 }
    return azimuth to bookings.sumOf { it.booking.decDeg } / bookings.size
}
