/*
 * Log event recording a focuser position at a sequence and time.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

data class NinaFocuserMove(
    override val seq: Long,
    override val at: LocalDateTime,
    val position: Int
) : NinaLogEvent
