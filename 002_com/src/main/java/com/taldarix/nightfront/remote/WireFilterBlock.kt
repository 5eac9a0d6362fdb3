/*
 * Serializable per-filter frame group; form and originalsCfa default to null, so payloads lacking
 * them still decode.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

@Serializable
data class WireFilterBlock(
    val filter: String,
    val frameIndices: List<Int>,
    val fromIndex: Int,
    val toIndex: Int,
    val unstackableReason: String?,
    val form: String? = null,
    val originalsCfa: Boolean? = null,
)
