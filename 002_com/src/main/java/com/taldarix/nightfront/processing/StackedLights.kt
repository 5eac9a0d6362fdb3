package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Light-stacking bookkeeping: which masters exist and the light set they were stacked over.
 *
 * [dateObsMillis] fingerprints the light set a stack was built over.
 */
@Serializable
data class StackedLights(
    val dateObsMillis: List<Long> = emptyList(),
    val stackedAtUtc: String? = null,
    val masters: List<StackedMaster> = emptyList(),
)
