package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Serialized result of one measurement run. Fields with defaults may be absent from the input, but
 * version, startedAt and finishedAt must appear, even as null.
 */
@Serializable
data class MeasurementRunResult(
    val version: Int,
    val startedAt: String?,
    val finishedAt: String?,
    val columnCount: Int? = null,
    val frames: List<FrameMeasurement> = emptyList(),
    val error: String? = null,
    val measurer: String? = null,
) {
    /** Resolves [measurer], defaulting absent/null to "subframeselector". */
    val effectiveMeasurer: String get() = measurer ?: "subframeselector"

    /**
     * True when this run came from the SubframeSelector measurer and its column count is
     * non-null and not 31.
     */
    fun isValidSubframeRun(): Boolean =
        effectiveMeasurer == "subframeselector" && columnCount != null && columnCount != 31
}
