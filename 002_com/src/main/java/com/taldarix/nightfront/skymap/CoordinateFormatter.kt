/*
 * Turns right ascension and declination in degrees into display text. formatPosition joins both
 * and returns null if either is non-finite, while each single-value formatter returns a dash
 * instead. RA is rounded to tenths of a second of time; Dec is rounded to whole or tenth
 * arcseconds with an explicit sign.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.model.SkyPosition
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/** Pure coordinate text formatting. */
object CoordinateFormatter {
  fun formatPosition(position: SkyPosition): String? = formatPosition(position.raDeg, position.decDeg)

  fun formatPosition(racDeg: Double, decDeg: Double): String? {
    if (!racDeg.isFinite() || !decDeg.isFinite()) return null
    return "RA ${formatRa(racDeg)}  Dec ${formatDec(decDeg)}"
  }

  fun formatRa(racDeg: Double): String {
    if (!racDeg.isFinite()) return "—"
    // Tenths of a second of time, wrapped into one day.
    val tenths = (racDeg.mod(360.0) / 15.0 * 36000.0).roundToLong().mod(864000L)
    // The wrap modulo 864000 keeps rounding inside one day: 359.99999° gives 863999.976, which
    // rounds to 864000 and prints as 0h 00m 00.0s rather than 24h.
    return String.format(Locale.ROOT, "%dh %02dm %04.1fs",
      tenths / 36000, (tenths / 600) % 60, (tenths % 600) / 10.0)
  }

  /**
   * Declination at arcsecond precision.
   */
  fun formatDec(decDeg: Double): String {
    if (!decDeg.isFinite()) return "—"
    val arcsec = (abs(decDeg) * 3600.0).roundToLong()
    // The sign is tested on the rounded value, so −0.0001° rounds to zero arcseconds and prints as
    // +0° 00′ 00″.
    val sign = if (decDeg < 0 && arcsec > 0) "−" else "+"
    return String.format(Locale.ROOT, "%s%d° %02d′ %02d″",
      sign, arcsec / 3600, (arcsec / 60) % 60, arcsec % 60)
  }

  /**
   * Tenths-of-arcsecond declination.
   */
  fun formatDecTenths(decDeg: Double): String {
    if (!decDeg.isFinite()) return "—"
    val tenths = (abs(decDeg) * 36000.0).roundToLong()
    val sign = if (decDeg < 0 && tenths > 0) "−" else "+"
    return String.format(Locale.ROOT, "%s%d° %02d′ %04.1f″",
      sign, tenths / 36000, (tenths / 600) % 60, (tenths % 600) / 10.0)
  }
}
