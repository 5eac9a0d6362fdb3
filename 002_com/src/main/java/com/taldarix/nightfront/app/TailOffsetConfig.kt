package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so input missing either key still decodes.
 */
@Serializable
data class TailOffsetConfig(
    val separationArcsec: Double? = null,
    val angleFromTailDeg: Double? = null,
) {
    companion object {
        /** The version of this config's stored form, as a flag bit. */
        const val stableVersion: Int = 1
    }
}
