package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Per-filter result of cropping a master.
 *
 * [input] is the source master path; [output] is the produced cropped master, if any; [ok] / [error]
 * report the per-filter outcome.
 */
@Serializable
data class CroppedMaster(
    val filter: String,
    val input: String,
    val output: String? = null,
    val ok: Boolean = false,
    val error: String? = null,
)
