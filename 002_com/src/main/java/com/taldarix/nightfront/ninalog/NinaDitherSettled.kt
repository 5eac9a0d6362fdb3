/*
 * Log event recording whether settling succeeded and how many seconds it took.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

data class NinaDitherSettled(
    override val seq: Long,
    override val at: LocalDateTime,
    val success: Boolean,
    val settleSec: Double
) : NinaLogEvent
