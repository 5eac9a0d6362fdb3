/*
 * Holds the outcome of one processing stage for one group, with success flag, timing, error text,
 * optional registration figures and a cancellation flag, in a serializable form.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Fields from note onward have defaults, so decoding accepts input that omits them, while
 * startedAt through error must appear even when null.
 */
@Serializable
data class StageResult(
    val stage: String,
    val group: String,
    val ok: Boolean,
    val startedAt: String?,
    val finishedAt: String?,
    val elapsedSec: Double?,
    val error: String?,
    val note: String? = null,
    val registrationRmsMedianPx: Double? = null,
    val registrationRmsMaxPx: Double? = null,
    val registrationFewestPairs: Int? = null,
    val registrationResidualFrames: Int? = null,
    val cancelled: Boolean = false,
)
