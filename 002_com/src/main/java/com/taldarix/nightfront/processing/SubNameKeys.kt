package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Light-metadata keys taken from sub names instead of headers. Each key is
 * null when the name did not carry it.
 */
@Serializable
data class SubNameKeys(
    val gain: Int? = null,
    val offset: Int? = null,
    val tempC: Int? = null,
    /** Number of subs behind these keys; 0 by default. */
    val subCount: Int = 0,
    /** Sub-exposure seconds. */
    val exposureSec: Double? = null,
) {
    companion object {
        /** The version of the counter-based sub naming that cached headers are stamped with. */
        const val counterNamingVersion: Int = 1
    }
}
