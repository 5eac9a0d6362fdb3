/*
 * Log event carrying a sequence number, timestamp and optional Celsius temperature.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

data class NinaAutofocusSucceeded(
    override val seq: Long,
    override val at: LocalDateTime,
    val temperatureC: Double?
) : NinaLogEvent
