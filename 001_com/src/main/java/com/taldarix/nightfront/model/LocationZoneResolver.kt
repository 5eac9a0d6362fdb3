package com.taldarix.nightfront.model

import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.roundToInt

/**
 * Zone for [location]: its [Location.timezoneId] when that parses, else a fixed offset of
 * [Location.longitude] / 15, rounded and clamped to -12..14 hours.
 */
fun resolveZone(location: Location): ZoneId {
  val explicitId = location.timezoneId
  if (explicitId != null) {
    // An id that fails to parse falls through to the offset instead of throwing.
    runCatching { ZoneId.of(explicitId) }.getOrNull()?.let { return it }
  }
  // For example, 127.5 / 15 = 8.5, which rounds to 9.
  val hours = (location.longitude / 15.0).roundToInt().coerceIn(-12, 14)
  return ZoneOffset.ofHours(hours)
}

/** The zone of a location, under the names the charts and screens call it by. */
object LocationZoneResolver {
  fun resolveZone(location: Location): ZoneId = resolveZoneId(location)

  fun zoneFor(location: Location): ZoneId = resolveZoneId(location)
}
