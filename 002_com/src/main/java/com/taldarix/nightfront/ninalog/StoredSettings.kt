package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.util.Locale
import kotlin.math.abs
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A saved snapshot of the overhead minutes and the autofocus trigger switches.
 *
 * Times are minutes as `Double` rounded to one decimal; booleans are written as literal
 * `true`/`false`. [atUtc] is the ISO-8601 instant of the save.
 */
@Serializable
@SerialName("settings")
data class StoredSettings(
    /** ISO-8601 instant (Instant.toString()) of the save. */
    val atUtc: String,
    val slewCenterRotateMinutes: Double,
    val meridianFlipMinutes: Double,
    val ditherMinutes: Double,
    val autofocusMinutes: Double,
    val autofocusPeriodicEnabled: Boolean,
    val autofocusIntervalHours: Double,
    val autofocusOnFilterChange: Boolean,
    val autofocusAfterSlew: Boolean,
) : OverheadStoreRecord {
    /** Field name/value pairs; doubles are formatted to one decimal. */
    fun toFieldPairs() =
        listOf(
            ScriptTag.SLEW_CENTER_ROTATE.fieldName to slewCenterRotateMinutes.formatToTenth(),
            ScriptTag.MERIDIAN_FLIP.fieldName to meridianFlipMinutes.formatToTenth(),
            ScriptTag.DITHER.fieldName to ditherMinutes.formatToTenth(),
            ScriptTag.AUTOFOCUS.fieldName to autofocusMinutes.formatToTenth(),
            "autofocusPeriodicEnabled" to autofocusPeriodicEnabled.toString(),
            "autofocusIntervalHours" to autofocusIntervalHours.formatToTenth(),
            "autofocusOnFilterChange" to autofocusOnFilterChange.toString(),
            "autofocusAfterSlew" to autofocusAfterSlew.toString(),
        )

    /**
     * Apply [other] onto `this` key-by-key: any key present in [tags] is copied from [other];
     * every absent key keeps `this` field unchanged. The result is stamped with [storedAt].
     */
    fun mergeFrom(
        other: StoredSettings,
        tags: Set<String>,
        storedAt: Instant,
    ): StoredSettings {
        // The timestamp always comes from storedAt, never from either record. An empty tags set
        // keeps every value of this record and changes only the stamp, and keys matching no field
        // are ignored. Keys are the names toFieldPairs emits, so the keys of those pairs select
        // every field. Copied values are taken as stored, without rounding again.
        return StoredSettings(
            atUtc = storedAt.toString(),
            slewCenterRotateMinutes =
                if (ScriptTag.SLEW_CENTER_ROTATE.fieldName in tags) {
                    other.slewCenterRotateMinutes
                } else {
                    slewCenterRotateMinutes
                },
            meridianFlipMinutes =
                if (ScriptTag.MERIDIAN_FLIP.fieldName in tags) other.meridianFlipMinutes else meridianFlipMinutes,
            ditherMinutes = if (ScriptTag.DITHER.fieldName in tags) other.ditherMinutes else ditherMinutes,
            autofocusMinutes = if (ScriptTag.AUTOFOCUS.fieldName in tags) other.autofocusMinutes else autofocusMinutes,
            autofocusPeriodicEnabled =
                if ("autofocusPeriodicEnabled" in tags) {
                    other.autofocusPeriodicEnabled
                } else {
                    autofocusPeriodicEnabled
                },
            autofocusIntervalHours =
                if ("autofocusIntervalHours" in tags) {
                    // The interval and the periodic switch have separate keys, so either can be
                    // merged without the other.
                    other.autofocusIntervalHours
                } else {
                    autofocusIntervalHours
                },
            autofocusOnFilterChange =
                if ("autofocusOnFilterChange" in tags) {
                    other.autofocusOnFilterChange
                } else {
                    autofocusOnFilterChange
                },
            autofocusAfterSlew =
                if ("autofocusAfterSlew" in tags) {
                    other.autofocusAfterSlew
                } else {
                    autofocusAfterSlew
                },
        )
    }

    /**
     * roundToTenth turns NaN and infinities into 0.0, since abs of those fails the MAX_VALUE
     * check. Math.round rounds halves upward: 2.25 becomes 2.3 but -2.25 becomes -2.2.
     * formatToTenth uses Locale.ROOT so the decimal separator is always a dot, e.g. 12.0 formats
     * as "12.0".
     */
    companion object {
        /**
         * Snapshot the current values and trigger switches into a settings record at [savedAt].
         */
        fun fromCurrent(
            savedAt: Instant,
            values: OverheadCurrentValues,
            switches: AutofocusSwitches,
        ) = StoredSettings(
            atUtc = savedAt.toString(),
            slewCenterRotateMinutes = values.slewCenterRotateMinutes.roundToTenth(),
            meridianFlipMinutes = values.meridianFlipMinutes.roundToTenth(),
            ditherMinutes = values.ditherMinutes.roundToTenth(),
            autofocusMinutes = values.autofocusMinutes.roundToTenth(),
            autofocusPeriodicEnabled = switches.periodicEnabled,
            autofocusIntervalHours = switches.intervalHours.roundToTenth(),
            autofocusOnFilterChange = switches.onFilterChange,
            autofocusAfterSlew = switches.afterSlew,
        )

        /** Round a minute value to 1 decimal place for storage (non-finite guarded to 0). */
        fun Double.roundToTenth(): Double = if (abs(this) <= Double.MAX_VALUE) Math.round(this * 10.0) / 10.0 else 0.0

        /** Format a stored double to 1 decimal place. */
        fun Double.formatToTenth(): String = "%.1f".format(Locale.ROOT, this)
    }
}
