/*
 * Holds a stage outcome in serializable form and converts it to and from the processing layer's
 * StageResult, field by field.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.StageResult
import kotlinx.serialization.Serializable

/**
 * Because cancelled has a default, kotlinx.serialization still decodes input that lacks that
 * field, treating it as false.
 */
@Serializable
data class WireStageResult(
    val stage: String,
    val group: String,
    val ok: Boolean,
    val startedAt: String?,
    val finishedAt: String?,
    val elapsedSec: Double?,
    val error: String?,
    val note: String?,
    val cancelled: Boolean = false,
) {
    /**
     * Copies each field unchanged, nullable timestamps included.
     */
    fun toStageResult(): StageResult = StageResult(
        stage = stage,
        group = group,
        ok = ok,
        startedAt = startedAt,
        finishedAt = finishedAt,
        elapsedSec = elapsedSec,
        error = error,
        note = note,
        cancelled = cancelled,
    )

    companion object {
        // Mirror of toStageResult; both mappings are written by hand, so a field added to either
        // class must be added in both places.
        fun fromStageResult(result: StageResult): WireStageResult = WireStageResult(
            stage = result.stage,
            group = result.group,
            ok = result.ok,
            startedAt = result.startedAt,
            finishedAt = result.finishedAt,
            elapsedSec = result.elapsedSec,
            error = result.error,
            note = result.note,
            cancelled = result.cancelled,
        )
    }
}
