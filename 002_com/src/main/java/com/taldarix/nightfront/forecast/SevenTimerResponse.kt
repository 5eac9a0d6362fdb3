/*
 * Models the top-level forecast response, whose dataseries list holds the SevenTimerEntry time
 * steps.
 */
package com.taldarix.nightfront.forecast

import kotlinx.serialization.Serializable

@Serializable
data class SevenTimerResponse(
    val product: String? = null,
    val init: String? = null,
    val dataseries: List<SevenTimerEntry>? = null,
)
