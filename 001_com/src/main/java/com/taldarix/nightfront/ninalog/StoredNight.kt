package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One night's catalog rollup. [night] is an ISO local date and [anchorUtc] an ISO instant.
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
) : OverheadRecord {
    /**
     * Getter-only, so it is not serialized and is reparsed on every read; a night not in ISO date
     * form throws DateTimeParseException here, not when decoding.
     */
    val nightDate: LocalDate get() = LocalDate.parse(night)
    /**
     * The same holds for anchorUtc, which must be an ISO instant, such as one ending in Z.
     */
    val anchorInstant: Instant get() = Instant.parse(anchorUtc)

    /** True when the night's coverage is "imaged". */
    val isImaged: Boolean get() = coverage == "imaged"

    /** Accumulated light seconds over darkness seconds.
     *  Null when [darknessSec] is missing or not positive. */
    val lightToDarknessRatio: Double?
        get() = darknessSec?.takeIf { it > 0.0 }?.let { lightSec / it }
}
