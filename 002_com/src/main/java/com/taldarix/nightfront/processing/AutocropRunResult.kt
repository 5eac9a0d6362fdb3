package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * The result of one autocrop run: the run's [version] and timestamps, the
 * [cropRegion] used, the cropped [masters], any [error] and the run's [notes].
 */
@Serializable
data class AutocropRunResult(
    val version: Int,
    val startedAt: String?,
    val finishedAt: String?,
    val cropRegion: String? = null,
    val masters: List<CroppedMaster> = emptyList(),
    val error: String? = null,
    val notes: List<String> = emptyList(),
)
