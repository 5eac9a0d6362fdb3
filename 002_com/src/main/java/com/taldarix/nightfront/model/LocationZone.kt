package com.taldarix.nightfront.model

import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.roundToInt

/** The zone named by [location]'s timezone id, or, when that is absent or invalid, a
 *  whole-hour offset from its longitude clamped to -12..+14. */
fun resolveZoneId(location: Location): ZoneId {
    location.timezoneId
        ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
        ?.let { return it }
    // Example: longitude -122.4 gives -8.16, rounded to UTC-08:00.
    val offsetHours = (location.longitude / 15.0).roundToInt().coerceIn(-12, 14)
    return ZoneOffset.ofHours(offsetHours)
}
