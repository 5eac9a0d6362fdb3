package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding succeeds when any key is absent.
 */
@Serializable
data class MotionConfig(
    val kind: String? = null,
    val designation: String? = null,
    val orbitalsName: String? = null,
    val elements: OrbitalElementsConfig? = null,
    val source: String? = null,
    val fetchedAtUtc: String? = null,
    val m1: Double? = null,
    val k1: Double? = null,
    val h: Double? = null,
    val g: Double? = null,
    /** The user's note on the object, kept with its elements. */
    val note: String? = null,
) {
    companion object {
        /** The version of this config's stored form, as a flag bit. */
        const val stableVersion: Int = 1
    }
}
