package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One stored overhead event sample. [kind] and [key] identify the event; the optional fields
 * are only present when known.
 */
@Serializable
@SerialName("sample")
data class StoredSample(
    val kind: String,
    val key: String,
    val night: String,                 // ISO local-date
    val startLocal: String,
    val startUtc: String,              // instant ISO
    val durationSec: Double,
    val imagingSystemId: String? = null,
    val ninaVersion: String? = null,
    val processId: String? = null,
    val logFile: String? = null,       // source filename
    val slewCell: String? = null,      // name of a SlewCell entry
    val separationDeg: Double? = null,
    val positionAngleDeltaDeg: Double? = null,
    /** Target the event was established for. */
    val target: String? = null,
    /** Retry-shape counters; absent decodes to null. */
    val slewAttempts: Int? = null,
    val rotationAttempts: Int? = null,
    val solves: Int? = null,
    val runaway: List<String>? = null,
) : OverheadStoreRecord {
    /**
     * Parsed again on every access and, having no backing field, left out of serialization. Throws
     * DateTimeParseException when night is not an ISO local date.
     */
    val nightDate: LocalDate get() = LocalDate.parse(night)
    /**
     * Derived from startUtc on each call rather than stored. A malformed instant string throws
     * DateTimeParseException here, not when the sample is decoded.
     */
    val startInstant: Instant get() = Instant.parse(startUtc)

    /** The [SlewCell] named by [slewCell], or null when it is absent or matches no entry. */
    fun slewCellEnum(): SlewCell? = slewCell?.let { c -> SlewCell.entries.find { it.name == c } }
}
