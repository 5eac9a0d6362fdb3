/*
 * Serializable locate outcome in which every field has a default, so decoding tolerates absent
 * keys and a bare instance reports failure.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

@Serializable
data class LocateResult(
    val version: Int = 1,
    val ok: Boolean = false,
    val width: Int? = null,
    val height: Int? = null,
    val scale: Double? = null,
    val points: List<LocatedPoint> = emptyList(),
    val error: String? = null,
)
