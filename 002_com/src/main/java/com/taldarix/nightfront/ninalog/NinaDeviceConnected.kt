/*
 * Log event naming a connected device and whether it is a simulator.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

data class NinaDeviceConnected(
    override val seq: Long,
    override val at: LocalDateTime,
    val description: String,
    val simulator: Boolean
) : NinaLogEvent
