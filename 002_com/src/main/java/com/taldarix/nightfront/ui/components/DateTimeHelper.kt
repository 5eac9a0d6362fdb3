package com.taldarix.nightfront.ui.components

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

@Suppress("TooManyFunctions")
internal object DateTimeHelper {
  /** Format a [LocalDate] as `YYYY-MM-DD`. */
  fun formatDate(date: LocalDate): String = date.toString()

  /** Parse a `YYYY-MM-DD` string back to a [LocalDate]; returns null if unparseable. */
  fun parseDate(text: String): LocalDate? = runCatching { LocalDate.parse(text.trim()) }.getOrNull()

  /** Format a [LocalTime] as zero-padded `HH:MM`. */
  fun formatTime(time: LocalTime): String = "${time.hour.padTwo()}:${time.minute.padTwo()}"

  /** Local time of [epochSeconds] in [zone], truncated to the hour; midnight when null. */
  fun toTruncatedTime(epochSeconds: Long?, zone: ZoneId): LocalTime =
      epochSeconds?.let { LocalTime.ofInstant(Instant.ofEpochSecond(it), zone).truncatedTo(ChronoUnit.HOURS) }
          ?: LocalTime.MIDNIGHT

  /** UTC-midnight epoch millis for [date]. */
  fun toEpochMillis(date: LocalDate): Long =
      date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

  /** Inverse of [toEpochMillis]: extract the UTC date component of [millis]. */
  fun fromEpochMillis(millis: Long): LocalDate =
      Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC).toLocalDate()

  /** Wrap a possibly-negative index into `[0, size)`. */
  fun wrapIndex(index: Int, size: Int): Int = Math.floorMod(index, size)

  /** Zero-pad a number to two digits. */
  fun Int.padTwo(): String = toString().padStart(2, '0')

  /** Sign of [value]: 1, -1, or 0 for zero or [Float.NaN]. */
  fun signOf(value: Float): Int =
      when {
        // NaN fails every comparison, so without this check it would fall through to -1. -0f
        // equals 0f and also gives 0.
        value.isNaN() || value == 0f -> 0
        value > 0f -> 1
        else -> -1
      }

  /**
   * Snap [value] to the nearest multiple of [gridSize]. Returns the rounded cell index plus the
   * leftover after that snap. No-op for a non-positive [gridSize] or a NaN input.
   */
  fun snapToGrid(value: Float, gridSize: Float): Pair<Int, Float> {
    // Guards the division below; a NaN value or a non-positive grid yields index 0 and leftover 0,
    // not the input.
    if (gridSize <= 0f || value.isNaN()) return 0 to 0f
    // The index has the opposite sign to value, and the leftover is value minus the snapped point:
    // 2.6 on grid 1 gives (-3, -0.4), and 2.5 gives (-2, 0.5).
    val cellIndex = Math.round(-value / gridSize)
    return cellIndex to value + cellIndex * gridSize
  }
}
