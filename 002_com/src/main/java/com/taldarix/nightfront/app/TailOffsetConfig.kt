package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so input missing either key still decodes.
 */
@Serializable
data class TailOffsetConfig(
    val separationArcsec: Double? = null,
    val angleFromTailDeg: Double? = null,
)
