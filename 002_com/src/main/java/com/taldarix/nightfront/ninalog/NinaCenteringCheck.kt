/*
 * Log event with a measured distance in arcminutes and an optional threshold.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

data class NinaCenteringCheck(
    override val seq: Long,
    override val at: LocalDateTime,
    val distanceArcmin: Double,
    val thresholdArcmin: Double?
) : NinaLogEvent
