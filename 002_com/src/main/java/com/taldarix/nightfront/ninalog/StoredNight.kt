package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A complete night as it rests on disk.
 *
 * @property night the evening the night starts, "yyyy-MM-dd"
 * @property coverage coverage of the night; "imaged" when anything was imaged
 * @property lightSec summed light seconds
 * @property lightFrames frames that contributed light
 * @property darknessSec imaged-at-night seconds, the denominator of
 *   [lightPerDarknessSec]; null when unknown
 * @property anchorUtc ISO-8601 instant the night is anchored on
 * @property utcOffset UTC offset of the night, if recorded
 * @property imagingSystemId imaging-system key; null when unknown
 * @property recordedAtUtc ISO-8601 instant the record was written
 * @property weatherHold whether conditions held the night; null when unknown
 */
@Serializable
@SerialName("night")
data class StoredNight(
    val night: String,
    val coverage: String,
    val lightSec: Double,
    val lightFrames: Int,
    val darknessSec: Double? = null,
    val anchorUtc: String,
    val utcOffset: String? = null,
    val imagingSystemId: String? = null,
    val recordedAtUtc: String? = null,
    val weatherHold: Boolean? = null,
) : OverheadStoreRecord {
    /** Evening the night starts — identifies the night. */
    val nightDate: LocalDate get() = LocalDate.parse(night)

    /** The night's reference instant. */
    val anchorInstant: Instant get() = Instant.parse(anchorUtc)

    /** Whether anything was imaged at all (coverage is imaged). */
    val isImaged: Boolean get() = coverage == "imaged"

    /**
     * The night's measured light ÷ darkness ratio; null when darkness
     * is unknown or zero.
     */
    fun lightPerDarknessSec(): Double? {
        // Unknown darkness yields null rather than being treated as zero, so a missing denominator
        // is never read as a measured ratio.
        val d = darknessSec ?: return null
        // The guard also rejects zero, negative and NaN darkness, so callers get null instead of
        // Infinity or NaN. For example, 5400 light seconds over 7200 darkness seconds gives 0.75.
        return if (d > 0.0) lightSec / d else null
    }
}
