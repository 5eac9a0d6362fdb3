package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * The saved shape of one blink-tab draft: the [verdict] and the optional
 * observation date in epoch milliseconds.
 */
@Serializable
data class BlinkDraft(
    val verdict: String,
    val dateObsMillis: Long? = null,
)
